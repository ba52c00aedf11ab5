package com.peldelia.common.mail.impl;

/**
 * The mail server settings in force, set by MailConfigHandler when the Mail module loads.
 */
public class EmailCache {

	private static String hostName;

	/**
	 * Stays 0, and the String fields stay null, until MailConfigHandler sets them.
	 */
	private static int port;

	private static String user;

	private static String password;

	public static void setHostName(String hostName) {
		EmailCache.hostName = hostName;
	}

	public static void setPort(int port) {
		EmailCache.port = port;
	}

	public static void setUser(String user) {
		EmailCache.user = user;
	}

	public static void setPassword(String password) {
		EmailCache.password = password;
	}
}
