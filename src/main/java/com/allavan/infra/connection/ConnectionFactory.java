package com.allavan.infra.connection;

import com.peldelia.ext.infra.connection.ConnectionWrapper;
import com.peldelia.ext.infra.connection.ConnectionWrapperHandler;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Hands out monitored connections.
 */
public final class ConnectionFactory {

	private ConnectionFactory() {
	}

	/**
	 * Takes a connection from the data source, the one of the running transaction if there is
	 * one, and wraps it so that the synchronizations of the manager are told of its events.
	 * Closing the returned connection leaves a transaction's connection open.
	 * 
	 * @param dataSource the data source
	 * @param synchronizationManager the synchronizations to tell
	 * @return the wrapped connection
	 */
	public static Connection createConnection(DataSource dataSource, ISynchronizationManager synchronizationManager) {
		// Spring returns the connection bound to the running transaction if there is one, and
		// otherwise a new one. Failures come out as CannotGetJdbcConnectionException.
		Connection target = DataSourceUtils.getConnection(dataSource);
		String dataSourceName = null;
		if (dataSource instanceof DataSourceWrapper) {
			dataSourceName = ((DataSourceWrapper) dataSource).getDataSourceName();
		}
		ConnectionWrapper connection = ConnectionWrapperHandler.newConnectionWrapper(target, dataSource,
				dataSourceName, synchronizationManager);
		// Runs after wrapping, so synchronizations see the wrapper. An exception from one skips
		// the rest, and no connection is returned.
		for (IConnectionSynchronization sync : synchronizationManager.getConnectionSynchronizations()) {
			sync.onCreate(connection);
		}
		return connection;
	}
}
