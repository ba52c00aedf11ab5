/*
 * Serializable bean for mail server settings; host, username and password start null and the port
 * starts at 0.
 */
package com.allavan.common.mail.mbean;

import com.allavan.common.config.mbean.IConfigModel;

/**
 * Mail settings (module Mail, group Default); port 0 = unset.
 */
public class MailConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	private String host;

	private int port;

	private String username;

	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// Any int is stored without a range check; 0 keeps the meaning "unset".
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
