/*
 * Decorates a JDBC data source with a name and an optional check that a connection is alive. Both
 * getConnection variants take a connection from the target and pass it through testConnection,
 * which may swap it for a fresh one before returning it. The retry count and test SQL are set
 * after construction and read on every call, so a change affects only connections taken later. The
 * other DataSource methods go straight to the target. unwrap and isWrapperFor answer for this
 * wrapper first, then for the target.
 */
package com.peldelia.ext.infra.connection;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * 数据源包装类: 数据源的名称以及断开后的重连设置.
 * 
 * <p>
 * getConnection returns the target's own connection; {@link com.allavan.infra.connection.ConnectionFactory}
 * wraps it.
 */
public class DataSourceWrapper implements DataSource {

	private static Logger logger = TraceLoggerFactory.getLogger(DataSourceWrapper.class);

	private String dataSourceName;

	private DataSource targetDataSource;

	/**
	 * A value of 0 or below, including the default -1, turns the connection test off.
	 */
	private int retryConnectCount = -1;

	private String testConnectSql;

	private String dbEncoding;

	private String driverEncoding;

	/**
	 * Database product name and major version, read from the first connection's metadata.
	 */
	String databaseProductName;

	int databaseMajorVersion = -1;

	public DataSourceWrapper(String dataSourceName, DataSource targetDataSource) {
		this.dataSourceName = dataSourceName;
		this.targetDataSource = targetDataSource;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public DataSource getTargetDataSource() {
		return targetDataSource;
	}

	public void setRetryConnectCount(int retryConnectCount) {
		this.retryConnectCount = retryConnectCount;
	}

	public void setTestConnectSql(String testConnectSql) {
		this.testConnectSql = testConnectSql;
	}

	public void setDbEncoding(String dbEncoding) {
		this.dbEncoding = dbEncoding;
	}

	public void setDriverEncoding(String driverEncoding) {
		this.driverEncoding = driverEncoding;
	}

	public Connection getConnection() throws SQLException {
		Connection conn = targetDataSource.getConnection();
		return testConnection(conn, null, null);
	}

	public Connection getConnection(String username, String password) throws SQLException {
		Connection conn = targetDataSource.getConnection(username, password);
		return testConnection(conn, username, password);
	}

	/**
	 * With a retry count above 0 and a test SQL, runs the test SQL on the connection; when it
	 * fails the connection is closed and a new one taken, at most retryConnectCount times.
	 */
	private Connection testConnection(Connection conn, String username, String password) throws SQLException {
		// The check is skipped when retries are off or the test SQL is null, empty or blank, and
		// the connection is then returned untested.
		if (retryConnectCount <= 0 || testConnectSql == null || testConnectSql.trim().length() == 0) {
			return conn;
		}
		int retry = 0;
		while (true) {
			Statement stmt = null;
			try {
				stmt = conn.createStatement();
				stmt.execute(testConnectSql);
				return conn;
			} catch (SQLException e) {
				// Trace with retryConnectCount 2: failures at retry 0 and 1 each take a new
				// connection, and a third failure at retry 2 throws that last exception, so the
				// test runs at most 3 times.
				if (retry >= retryConnectCount) {
					throw e;
				}
				retry++;
				logger.warn("the connection of datasource '" + dataSourceName + "' is broken, reconnect " + retry
						+ " time(s).", e);
				// The broken connection is closed before it is replaced; a failure while closing
				// is ignored so the retry goes on.
				try {
					conn.close();
				} catch (SQLException ignore) {
				}
				// Both credentials null means the caller used the no-argument getConnection, so
				// the replacement is taken the same way. A failure here is not caught and ends the
				// loop, after the finally block has closed the statement.
				conn = (username == null && password == null) ? targetDataSource.getConnection() : targetDataSource
						.getConnection(username, password);
			} finally {
				// Runs on success and failure alike, so the test statement is closed before
				// returning or retrying; stmt is still null when createStatement itself failed.
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException ignore) {
					}
				}
			}
		}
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

	/**
	 * Always refuses, whatever the target supports.
	 */
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The wrapper is checked before the target, so asking for DataSource returns this wrapper
		// rather than the target.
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
