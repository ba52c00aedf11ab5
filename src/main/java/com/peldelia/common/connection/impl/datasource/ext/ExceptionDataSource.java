/*
 * A DataSource that can only fail. Each JDBC method except getParentLogger rethrows the
 * RuntimeException given at construction, so callers see that same error on every use, not a null
 * connection.
 */
package com.peldelia.common.connection.impl.datasource.ext;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

/**
 * 异常的数据源
 */
public class ExceptionDataSource implements DataSource {
	private RuntimeException e;
	/**
	 * 异常的数据源
	 * @param e 数据源异常
	 */
	public ExceptionDataSource(RuntimeException e){
		this.e = e;
	}

	public Connection getConnection() throws SQLException {
		// The same instance is thrown each time, so its stack trace points to where it was
		// created, not to this caller.
		throw e;
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		throw e;
	}

	public PrintWriter getLogWriter() throws SQLException {
		throw e;
	}

	public int getLoginTimeout() throws SQLException {
		throw e;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		throw e;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		throw e;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Unlike the other methods, this one throws the standard not-supported exception and not
		// the stored one.
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw e;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw e;
	}

}
