// Stand-in for the logic-flow engine (not part of this code): receives the run of a logic flow
// by name with its arguments, logs it and keeps it in the list of runs received.
package com.peldelia.ext.engine.logicflow;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogicflowEngine {

	private static Logger log = TraceLoggerFactory.getLogger(LogicflowEngine.class);

	private static final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();

	public static Object invoke(String logicflowName, Object[] args) {
		log.info("Logic flow [{0}] run.", new Object[] { logicflowName });
		received.add(new Object[] { logicflowName, args });
		return null;
	}

	/**
	 * Each run received: the logic flow name and its arguments.
	 */
	public static List<Object[]> getReceived() {
		return received;
	}
}
