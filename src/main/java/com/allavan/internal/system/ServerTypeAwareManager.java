/*
 * Maps the server type string from ServerContext to one of three shared ServerTypeAware instances
 * that differ only in JNDI prefix. A null or unrecognised type gets the empty prefix.
 */
package com.allavan.internal.system;

import com.allavan.system.ServerContext;

/**
 * Gives the {@link ServerTypeAware} of the application server type this runtime runs in.
 */
public class ServerTypeAwareManager {

	private static final ServerTypeAware JBOSS = new ServerTypeAware("java:");

	private static final ServerTypeAware TOMCAT = new ServerTypeAware("java:comp/env/");

	private static final ServerTypeAware OTHER = new ServerTypeAware("");

	private ServerTypeAwareManager() {
	}

	public static ServerTypeAware getCurrentServerTypeAware() {
		String type = ServerContext.getInstance().getAppServerType();
		// Matching is exact and case-sensitive, and calling equals on the literal makes a null
		// type fall through safely.
		if ("jboss".equals(type)) {
			return JBOSS;
		}
		if ("tomcat".equals(type)) {
			return TOMCAT;
		}
		return OTHER;
	}
}
