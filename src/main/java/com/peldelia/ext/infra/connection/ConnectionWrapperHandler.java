package com.peldelia.ext.infra.connection;

import com.allavan.infra.connection.IConnectionSynchronization;
import com.allavan.infra.connection.ISynchronizationManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Backs a {@link ConnectionWrapper}: passes each call on to the target connection, tells the
 * connection synchronizations of close and errors, and wraps the statements it creates.
 */
public class ConnectionWrapperHandler extends WrapperHandler {

	private DataSource dataSource;

	private String dataSourceName;

	private ConnectionWrapper wrapper;

	private ConnectionWrapperHandler(Connection target, DataSource dataSource, String dataSourceName,
			ISynchronizationManager synchronizationManager) {
		super(target, "ConnectionWrapper[" + dataSourceName + "]", synchronizationManager);
		this.dataSource = dataSource;
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Wraps a connection taken from the data source; close hands it back through Spring's
	 * DataSourceUtils, so a connection of the running transaction stays open. Does not fire
	 * onCreate.
	 */
	public static ConnectionWrapper newConnectionWrapper(Connection target, DataSource dataSource,
			String dataSourceName, ISynchronizationManager synchronizationManager) {
		ConnectionWrapperHandler handler = new ConnectionWrapperHandler(target, dataSource, dataSourceName,
				synchronizationManager);
		// The handler keeps its own proxy so statements and synchronization callbacks receive the
		// wrapper, not the raw connection.
		handler.wrapper = (ConnectionWrapper) Proxy.newProxyInstance(ConnectionWrapper.class.getClassLoader(),
				new Class[] { ConnectionWrapper.class }, handler);
		return handler.wrapper;
	}

	/**
	 * These three names are answered here because the target connection has no such methods.
	 */
	Object invokeTarget(String name, Method method, Object[] args) throws Throwable {
		if ("getDataSourceName".equals(name)) {
			return dataSourceName;
		}
		if ("getDatabaseProductName".equals(name)) {
			readMetaData();
			return productName;
		}
		if ("getDatabaseMajorVersion".equals(name)) {
			readMetaData();
			return majorVersion;
		}
		Object result = call(method, args);
		if (result instanceof Statement) {
			// The first String argument is the SQL of prepareStatement and prepareCall;
			// createStatement has none, giving null.
			String sql = (args != null && args.length > 0 && args[0] instanceof String) ? (String) args[0] : null;
			result = StatementWrapperHandler.newStatementWrapper((Statement) result, sql, wrapper, dataSourceName,
					synchronizationManager);
		}
		return result;
	}

	/**
	 * Hands the connection back, leaving a connection of the running transaction open.
	 */
	Object close(Method method, Object[] args) {
		DataSourceUtils.releaseConnection((Connection) target, dataSource);
		return null;
	}

	void fireClose() {
		for (IConnectionSynchronization sync : synchronizationManager.getConnectionSynchronizations()) {
			sync.onClose(wrapper);
		}
	}

	void fireException(Exception e) {
		for (IConnectionSynchronization sync : synchronizationManager.getConnectionSynchronizations()) {
			sync.onException(wrapper, e);
		}
	}

	private String productName;

	/**
	 * -1 until metadata is read; a non-null productName is what marks the read as done.
	 */
	private int majorVersion = -1;

	/**
	 * Reads product name and major version once per data source (kept on its DataSourceWrapper),
	 * or once per connection when there is none.
	 */
	private void readMetaData() throws SQLException {
		DataSourceWrapper dsWrapper = dataSource instanceof DataSourceWrapper ? (DataSourceWrapper) dataSource : null;
		if (dsWrapper != null && dsWrapper.databaseProductName != null) {
			productName = dsWrapper.databaseProductName;
			majorVersion = dsWrapper.databaseMajorVersion;
			return;
		}
		if (productName != null) {
			return;
		}
		try {
			DatabaseMetaData metaData = ((Connection) target).getMetaData();
			majorVersion = metaData.getDatabaseMajorVersion();
			productName = metaData.getDatabaseProductName();
		} catch (SQLException e) {
			// On failure nothing is copied to the data source wrapper and productName stays null,
			// so the next call reads the metadata again.
			fireException(e);
			throw e;
		}
		// The name is written last, after the version, because a non-null name is taken to mean
		// both are set.
		if (dsWrapper != null) {
			dsWrapper.databaseMajorVersion = majorVersion;
			dsWrapper.databaseProductName = productName;
		}
	}
}
