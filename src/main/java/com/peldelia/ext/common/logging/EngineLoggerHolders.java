/*
 * Caches one EngineLogger per engine logger name for the life of the class, so repeated lookups of
 * a name return the same instance. Each public getter passes its type constant to
 * getCurrentEngineLogger. That method asks LoggerInfoHelper for the name in the current context
 * and creates the logger from the engine log repository on first use.
 */
package com.peldelia.ext.common.logging;

import com.peldelia.common.logging.impl.LoggerInfoHelper;
import com.peldelia.common.logging.impl.LoggerRegister;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine loggers of the current context, one per engine logger name
 * (<code>engine_trace.&lt;type&gt;[.&lt;contribution&gt;][.&lt;contextQName&gt;]</code>).
 */
public class EngineLoggerHolders {

	private static final ConcurrentHashMap<String, EngineLogger> loggers = new ConcurrentHashMap<String, EngineLogger>();

	private EngineLoggerHolders() {
	}

	private static EngineLogger getCurrentEngineLogger(String loggerType) {
		// The name depends on the current context, so one type can map to several cached loggers.
		String name = LoggerInfoHelper.getEngineLoggerName(loggerType);
		EngineLogger logger = loggers.get(name);
		if (logger == null) {
			logger = new EngineLogger(LoggerRegister.getEngineLogRepository().getLogger(name), loggerType);
			// Two threads may both miss and build a logger. putIfAbsent keeps the first one stored
			// and the other thread adopts it, so every caller gets the cached instance.
			EngineLogger old = loggers.putIfAbsent(name, logger);
			if (old != null) {
				logger = old;
			}
		}
		return logger;
	}

	public static EngineLogger getPageflowCurrentEngineLogger() {
		return getCurrentEngineLogger(LoggerFactory.PAGEFLOW_TYPE);
	}

	public static EngineLogger getBizlogicCurrentEngineLogger() {
		return getCurrentEngineLogger(LoggerFactory.BIZLOGIC_TYPE);
	}

	public static EngineLogger getServiceCurrentEngineLogger() {
		return getCurrentEngineLogger(LoggerFactory.SERVICE_TYPE);
	}

	public static EngineLogger getWebServiceCurrentEngineLogger() {
		return getCurrentEngineLogger(LoggerFactory.INVOKE_WEBSERVICE);
	}

	public static EngineLogger getSqlCurrentEngineLogger() {
		return getCurrentEngineLogger(LoggerFactory.SQL_TYPE);
	}

	public static EngineLogger getEngineHandlerCurrentEngineLogger() {
		return getCurrentEngineLogger(LoggerFactory.ENGINE_HANDLER_TYPE);
	}

	public static EngineLogger getUploadFileCurrentEngineLogger() {
		return getCurrentEngineLogger(LoggerFactory.UPLOAD_FILE_TYPE);
	}
}
