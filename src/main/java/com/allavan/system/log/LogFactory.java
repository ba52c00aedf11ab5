package com.allavan.system.log;

import com.allavan.system.logging.Logger;

/**
 * Server log: loggers of log4j's default repository.
 */
public class LogFactory {

	private LogFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		// The default log4j repository, apart from the trace log hierarchy.
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}
}
