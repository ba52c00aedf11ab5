/*
 * Logs each connection that opens, closes or fails to the SQL engine logger that is current, and
 * keeps a count of open connections for each data source. onCreate and onClose change the shared
 * counter before logging, so each message shows the count after the change. The count is kept even
 * when debug logging or IsLogActiveConnNum is off.
 */
package com.peldelia.common.connection.impl.synchronization;

import com.allavan.common.connection.mbean.ConnectionConfigHandler;
import com.allavan.infra.connection.IConnectionSynchronization;
import com.allavan.system.logging.Logger;
import com.peldelia.common.logging.impl.LoggerRegister;
import com.peldelia.ext.common.logging.LoggerFactory;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the creation, close and errors of connections to the SQL engine log of the current
 * context; with IsLogActiveConnNum also the number of open connections of the data source.
 */
public class EngineLoggerConnectionSynchronization implements IConnectionSynchronization {

	/**
	 * Open connections per data source name.
	 */
	private static ConcurrentHashMap<String, AtomicInteger> activeConnections = new ConcurrentHashMap<String, AtomicInteger>();

	public void onCreate(Connection connection) {
		String dsName = UnClosedConnectionSynchronization.getDataSourceName(connection);
		// The counter changes even with debug off, so the tally is still right if logging is
		// turned on later.
		int active = getActiveCount(dsName).incrementAndGet();
		Logger logger = getEngineLogger();
		if (logger.isDebugEnabled()) {
			logger.debug("open connection of datasource '" + dsName + "'" + activeMessage(active));
		}
	}

	public void onClose(Connection connection) {
		String dsName = UnClosedConnectionSynchronization.getDataSourceName(connection);
		// The count stays accurate only if each onCreate is matched by exactly one onClose.
		int active = getActiveCount(dsName).decrementAndGet();
		Logger logger = getEngineLogger();
		if (logger.isDebugEnabled()) {
			logger.debug("close connection of datasource '" + dsName + "'" + activeMessage(active));
		}
	}

	public void onException(Connection connection, Exception exception) {
		// Errors are logged at error level whatever the debug setting, and they leave the count
		// unchanged.
		getEngineLogger().error("connection of datasource '"
				+ UnClosedConnectionSynchronization.getDataSourceName(connection) + "' has error.", exception);
	}

	private static String activeMessage(int active) {
		// The setting is read on every message, so it only decides whether the count is shown,
		// never whether it is kept.
		if (ConnectionConfigHandler.getConnectionConfigModel().isLogActiveConnNum()) {
			return ", active connections: " + active;
		}
		return "";
	}

	private static AtomicInteger getActiveCount(String dsName) {
		// String.valueOf turns a null data source name into the key "null", because
		// ConcurrentHashMap rejects null keys.
		String key = String.valueOf(dsName);
		AtomicInteger count = activeConnections.get(key);
		if (count == null) {
			// putIfAbsent followed by get makes two threads racing on a new name share one
			// counter; the loser's AtomicInteger is discarded.
			activeConnections.putIfAbsent(key, new AtomicInteger());
			count = activeConnections.get(key);
		}
		return count;
	}

	private static Logger getEngineLogger() {
		// Looked up on every call rather than cached, so messages go to whichever engine logger is
		// current at that moment.
		String loggerName = LoggerFactory.getSqlCurrentEngineLogger().getLoggerName();
		return LoggerRegister.getEngineLogRepository().getLogger(loggerName);
	}
}
