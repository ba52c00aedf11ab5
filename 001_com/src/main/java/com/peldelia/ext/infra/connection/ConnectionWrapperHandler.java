package com.peldelia.ext.infra.connection;

import com.allavan.infra.connection.IConnectionSynchronization;
import com.allavan.infra.connection.ISynchronizationManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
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
public class ConnectionWrapperHandler implements InvocationHandler {

	private Connection target;

	private DataSource dataSource;

	private String dataSourceName;

	private ISynchronizationManager synchronizationManager;

	private ConnectionWrapper wrapper;

	private boolean closed = false;

	private ConnectionWrapperHandler(Connection target, DataSource dataSource, String dataSourceName,
			ISynchronizationManager synchronizationManager) {
		this.target = target;
		this.dataSource = dataSource;
		this.dataSourceName = dataSourceName;
		this.synchronizationManager = synchronizationManager;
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
		handler.wrapper = (ConnectionWrapper) Proxy.newProxyInstance(ConnectionWrapper.class.getClassLoader(),
				new Class[] { ConnectionWrapper.class }, handler);
		return handler.wrapper;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(name)) {
				return proxy == args[0];
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			return "ConnectionWrapper[" + dataSourceName + "]" + target;
		}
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
		if ("unwrap".equals(name)) {
			Class<?> iface = (Class<?>) args[0];
			if (iface.isInstance(proxy))
				return proxy;
			if (iface.isInstance(target))
				return target;
			throw new SQLException("not a wrapper for " + iface.getName());
		}
		if ("isWrapperFor".equals(name)) {
			Class<?> iface = (Class<?>) args[0];
			return iface.isInstance(proxy) || iface.isInstance(target);
		}
		if ("close".equals(name)) {
			if (!closed) {
				closed = true;
				for (IConnectionSynchronization sync : synchronizationManager.getConnectionSynchronizations()) {
					sync.onClose(wrapper);
				}
				DataSourceUtils.releaseConnection(target, dataSource);
			}
			return null;
		}
		if ("isClosed".equals(name) && closed) {
			return true;
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof Exception) {
				fireException((Exception) cause);
			}
			throw cause;
		}
		if (result instanceof Statement) {
			String sql = (args != null && args.length > 0 && args[0] instanceof String) ? (String) args[0] : null;
			result = StatementWrapperHandler.newStatementWrapper((Statement) result, sql, wrapper, dataSourceName,
					synchronizationManager);
		}
		return result;
	}

	void fireException(Exception e) {
		for (IConnectionSynchronization sync : synchronizationManager.getConnectionSynchronizations()) {
			sync.onException(wrapper, e);
		}
	}

	private String productName;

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
			DatabaseMetaData metaData = target.getMetaData();
			majorVersion = metaData.getDatabaseMajorVersion();
			productName = metaData.getDatabaseProductName();
		} catch (SQLException e) {
			fireException(e);
			throw e;
		}
		if (dsWrapper != null) {
			dsWrapper.databaseMajorVersion = majorVersion;
			dsWrapper.databaseProductName = productName;
		}
	}
}
