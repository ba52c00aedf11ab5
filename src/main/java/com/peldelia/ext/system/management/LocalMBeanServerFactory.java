package com.peldelia.ext.system.management;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * Gives the MBean server of this JVM (the platform one, which the starter's JMX connector serves).
 */
public class LocalMBeanServerFactory {

	private LocalMBeanServerFactory() {
	}

	public static MBeanServer getLocalMBeanServer() {
		// Gives the same server on every call.
		return ManagementFactory.getPlatformMBeanServer();
	}
}
