package com.peldelia.ext.common.connection.datasource;

import com.allavan.common.connection.mbean.DataSourceConfigModel;
import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

/**
 * c3p0连接池数据源提供者.
 */
public class C3P0DataSourceProvider implements IDataSourceProvider {

	private ComboPooledDataSource cpds;

	/**
	 * Sets up a c3p0 pool from the item; a blank pool size keeps c3p0's default. The pool opens
	 * its connections on first use.
	 */
	public void configure(DataSourceConfigModel.DataSourceItem dataSourceItem) {
		C3p0DataSourceItem item = (C3p0DataSourceItem) dataSourceItem;
		// sizes are read before the pool is made, so a bad value leaves no pool behind
		int poolSize = toInt(item.getC3p0Poolsize());
		int minPoolSize = toInt(item.getC3p0Minpoolsize());
		int maxPoolSize = toInt(item.getC3p0Maxpoolsize());
		cpds = new ComboPooledDataSource();
		try {
			cpds.setDriverClass(item.getC3p0DriverClass());
		} catch (PropertyVetoException e) {
			throw new RuntimeException(e);
		}
		cpds.setJdbcUrl(item.getC3p0Url());
		cpds.setUser(item.getC3p0Username());
		cpds.setPassword(item.getC3p0Password());
		if (poolSize >= 0) {
			cpds.setInitialPoolSize(poolSize);
		}
		if (minPoolSize >= 0) {
			cpds.setMinPoolSize(minPoolSize);
		}
		if (maxPoolSize >= 0) {
			cpds.setMaxPoolSize(maxPoolSize);
		}
	}

	/**
	 * @return the number, or -1 for a blank value
	 */
	private static int toInt(String value) {
		return (value == null || value.trim().length() == 0) ? -1 : Integer.parseInt(value.trim());
	}

	public DataSource getDataSource() {
		return new DataSourceProxy(cpds);
	}

	/**
	 * Stands for a c3p0 pool; {@link #getTargetDataSource()} gives the pool, to destroy it.
	 */
	public static class DataSourceProxy implements DataSource {

		private DataSource targetDataSource;

		public DataSourceProxy(DataSource targetDataSource) {
			this.targetDataSource = targetDataSource;
		}

		public DataSource getTargetDataSource() {
			return targetDataSource;
		}

		public Connection getConnection() throws SQLException {
			return targetDataSource.getConnection();
		}

		public Connection getConnection(String username, String password) throws SQLException {
			return targetDataSource.getConnection(username, password);
		}

		public PrintWriter getLogWriter() throws SQLException {
			return targetDataSource.getLogWriter();
		}

		public int getLoginTimeout() throws SQLException {
			return targetDataSource.getLoginTimeout();
		}

		public void setLogWriter(PrintWriter out) throws SQLException {
			targetDataSource.setLogWriter(out);
		}

		public void setLoginTimeout(int seconds) throws SQLException {
			targetDataSource.setLoginTimeout(seconds);
		}

		// c3p0 0.9.1.2 predates JDBC 4, so these are answered here and not passed on.
		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		@SuppressWarnings("unchecked")
		public <T> T unwrap(Class<T> iface) throws SQLException {
			if (iface.isInstance(this)) {
				return (T) this;
			}
			if (iface.isInstance(targetDataSource)) {
				return (T) targetDataSource;
			}
			throw new SQLException("not a wrapper for " + iface.getName());
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return iface.isInstance(this) || iface.isInstance(targetDataSource);
		}
	}
}
