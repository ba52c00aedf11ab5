package com.allavan.system.server.mbean;

import java.io.Serializable;

/**
 * A server of the domain: name, IP and admin port, whether it runs, whether it is the admin
 * server, its group and its application server type.
 */
public class ServerModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String ip;

	/**
	 * Stored as given; the constructor does not check the port's range.
	 */
	private int adminPort;

	private boolean active;

	private boolean adminServer;

	private String groupName;

	private String type;

	/**
	 * Fields are set only here and there are no setters, so a changed server needs a new model.
	 */
	public ServerModel(String name, String ip, int adminPort, boolean active, boolean adminServer, String groupName,
			String type) {
		this.name = name;
		this.ip = ip;
		this.adminPort = adminPort;
		this.active = active;
		this.adminServer = adminServer;
		this.groupName = groupName;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public int getAdminPort() {
		return adminPort;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAdminServer() {
		return adminServer;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getType() {
		return type;
	}
}
