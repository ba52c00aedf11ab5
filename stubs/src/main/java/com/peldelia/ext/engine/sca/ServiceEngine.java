// Stand-in for the SCA service engine (not part of this code): receives the call of a service
// by name with its arguments, logs it and keeps it in the list of calls received.
package com.peldelia.ext.engine.sca;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceEngine {

	private static Logger log = TraceLoggerFactory.getLogger(ServiceEngine.class);

	private static final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();

	public static Object invoke(String serviceName, Object[] args) {
		log.info("Service [{0}] called.", new Object[] { serviceName });
		received.add(new Object[] { serviceName, args });
		return null;
	}

	/**
	 * Each call received: the service name and its arguments.
	 */
	public static List<Object[]> getReceived() {
		return received;
	}
}
