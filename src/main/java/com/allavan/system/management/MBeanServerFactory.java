package com.allavan.system.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.allavan.system.ServerContext;

/**
 * Connections to the MBean servers of the domain, reached over JMX RMI at
 * "service:jmx:rmi:///jndi/rmi://&lt;ip&gt;:&lt;admin port&gt;/jmxrmi". The own server is served by
 * the local MBean server; connections to others are kept and opened again once they fail.
 */
public class MBeanServerFactory {

	private static final Map<String, JMXConnector> connectors = new HashMap<String, JMXConnector>();

	private MBeanServerFactory() {
	}

	public static String getServiceURL(String ip, int port) {
		return "service:jmx:rmi:///jndi/rmi://" + ip + ":" + port + "/jmxrmi";
	}

	public static MBeanServerConnection getMBeanServer(String ip, int port) throws IOException {
		ServerContext context = ServerContext.getInstance();
		// The own server is matched only by admin port and local IP; any other name or address for
		// it goes over JMX.
		if (port == context.getAdminPort() && ip != null && ip.equals(context.getLocalIP())) {
			return ManagementFactory.getPlatformMBeanServer();
		}
		String key = ip + ":" + port;
		// One lock for the whole map, so connects to different servers wait on each other.
		synchronized (connectors) {
			JMXConnector connector = connectors.get(key);
			if (connector != null) {
				try {
					MBeanServerConnection connection = connector.getMBeanServerConnection();
					// A cheap remote call to check that the cached connection still works.
					connection.getDefaultDomain();
					return connection;
				} catch (IOException e) {
					connectors.remove(key);
					try {
						connector.close();
					} catch (IOException ignore) {
					}
				}
			}
			// A connect failure propagates as IOException and nothing is cached for the key.
			connector = JMXConnectorFactory.connect(new JMXServiceURL(getServiceURL(ip, port)));
			connectors.put(key, connector);
			return connector.getMBeanServerConnection();
		}
	}
}
