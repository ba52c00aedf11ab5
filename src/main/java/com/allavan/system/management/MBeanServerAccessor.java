package com.allavan.system.management;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

/**
 * Typed access to MBeans.
 */
public class MBeanServerAccessor {

	private MBeanServerAccessor() {
	}

	/**
	 * A proxy of the given interface calling the MBean through the connection.
	 */
	public static Object newProxyInstance(MBeanServerConnection connection, ObjectName name, Class<?> interfaceClass) {
		// false: the proxy does not implement NotificationEmitter.
		return MBeanServerInvocationHandler.newProxyInstance(connection, name, interfaceClass, false);
	}
}
