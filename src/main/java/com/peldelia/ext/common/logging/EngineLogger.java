package com.peldelia.ext.common.logging;

import com.allavan.system.logging.Logger;

/**
 * Engine trace logger: a logger of the engine repository together with its engine type
 * (see the <code>*_TYPE</code> constants of {@link LoggerFactory}).
 */
public class EngineLogger {

	/**
	 * The wrapped logger; getLoggerName reads its name, so it must not be null.
	 */
	private Logger eosLogger;

	private String loggerType;

	public EngineLogger(Logger logger, String loggerType) {
		this.eosLogger = logger;
		this.loggerType = loggerType;
	}

	public String getLoggerName() {
		return eosLogger.getName();
	}
}
