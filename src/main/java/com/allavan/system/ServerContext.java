package com.allavan.system;

import java.io.Serializable;

/**
 * The server this runtime runs in, filled on first use from system properties:
 * allavan.server.name ("localserver"), allavan.server.ip ("127.0.0.1"), allavan.server.adminPort,
 * allavan.admin.ip / allavan.admin.port (admin server), allavan.startupMode (0 standalone,
 * 1 managed, 2 in the admin-server process), allavan.embedded (false), allavan.appServerType
 * (application server type, lower case: jboss, tomcat, weblogic, websphere; unset = none).
 */
public class ServerContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String SERVER_NAME = "allavan.server.name";

	private static final String SERVER_IP = "allavan.server.ip";

	public static final String SERVER_ADMIN_PORT = "allavan.server.adminPort";

	private static final String ADMIN_IP = "allavan.admin.ip";

	private static final String ADMIN_PORT = "allavan.admin.port";

	private static final String STARTUP_MODE = "allavan.startupMode";

	private static final String EMBEDDED = "allavan.embedded";

	private static final String APP_SERVER_TYPE = "allavan.appServerType";

	private static ServerContext instance;

	private String serverName;

	private String localIP;

	private int adminPort;

	private String adminServerIP;

	private int adminServerPort;

	private int startupMode;

	private boolean embedded;

	private String appServerType;

	private ServerContext() {
		load();
	}

	/**
	 * Synchronized lazy creation; reload shares the same lock.
	 */
	public static synchronized ServerContext getInstance() {
		if (instance == null) {
			instance = new ServerContext();
		}
		return instance;
	}

	/**
	 * Reads the system properties again (the starter calls it after setting them).
	 */
	public static synchronized void reload() {
		getInstance().load();
	}

	private void load() {
		serverName = System.getProperty(SERVER_NAME, "localserver");
		localIP = System.getProperty(SERVER_IP, "127.0.0.1");
		// Trimmed before parsing; a non-numeric value throws NumberFormatException, so getInstance
		// or reload fails.
		adminPort = Integer.parseInt(System.getProperty(SERVER_ADMIN_PORT, "0").trim());
		// No default: null when unset.
		adminServerIP = System.getProperty(ADMIN_IP);
		adminServerPort = Integer.parseInt(System.getProperty(ADMIN_PORT, "0").trim());
		startupMode = Integer.parseInt(System.getProperty(STARTUP_MODE, "0").trim());
		// Anything but "true", in any case, reads as false.
		embedded = Boolean.parseBoolean(System.getProperty(EMBEDDED, "false").trim());
		String type = System.getProperty(APP_SERVER_TYPE);
		// Example: " JBoss " becomes "jboss"; a blank value counts as unset (null). Lower-casing
		// uses the default locale.
		appServerType = type == null || type.trim().length() == 0 ? null : type.trim().toLowerCase();
	}

	public String getServerName() {
		return serverName;
	}

	public String getLocalIP() {
		return localIP;
	}

	public int getAdminPort() {
		return adminPort;
	}

	public String getAdminServerIP() {
		return adminServerIP;
	}

	public int getAdminServerPort() {
		return adminServerPort;
	}

	public int getStartupMode() {
		return startupMode;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public String getAppServerType() {
		return appServerType;
	}
}
