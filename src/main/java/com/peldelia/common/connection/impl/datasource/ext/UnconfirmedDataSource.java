/*
 * Wraps a DataSource and checks it on first use: it opens a connection, runs the license check on
 * it, and then keeps the target or puts an UnlicensedDataSource in its place, so later calls fail.
 * Every JDBC method except getParentLogger goes through getDataSource, so the first such call does
 * the check. The confirmed flag is shared state: getDataSource sets it, confirm reads it, and
 * resetConfirmed clears it. For c3p0 proxies, a connection whose metadata cannot be read leaves
 * the check for the next call, and a refused pool is destroyed.
 */
package com.peldelia.common.connection.impl.datasource.ext;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PooledDataSource;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.common.connection.datasource.C3P0DataSourceProvider;
import com.peldelia.ext.common.l7e.ImprimaturMgr;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

/**
 * 未经确认的数据源，第一次访问时会确认该数据源的合法性
 */
public class UnconfirmedDataSource implements DataSource {
	private static Logger logger = TraceLoggerFactory.getLogger(UnconfirmedDataSource.class);
	/** Longest wait for a refused c3p0 pool's initial acquisitions before it is destroyed */
	private static final long INITIAL_ACQUIRE_WAIT_MILLIS = 2000;
	/**
	 * Once true, getDataSource returns the field with no further checks, until resetConfirmed
	 * clears it.
	 */
	private boolean confirmed = false;
	/**
	 * Starts as the real target; it is replaced by an UnlicensedDataSource when the license check
	 * fails.
	 */
	private DataSource dataSource;
	private String dataSourceName;
	/**
	 * 未经确认的数据源，第一次访问时会确认该数据源的合法性
	 * @param dataSourceName 数据源名称
	 * @param dataSource 真实的数据源引用
	 */
	public UnconfirmedDataSource(String dataSourceName, DataSource dataSource){
		// An ExceptionDataSource would only throw on getConnection, so checking it is pointless
		// and it is used as is.
		if(dataSource instanceof ExceptionDataSource)
			confirmed = true;
		this.dataSource = dataSource;
		this.dataSourceName = dataSourceName;
	}
	
	/**
	 * 获得真实的数据源
	 * @return 真实的数据源
	 */
	public DataSource getTargetDataSource(){
		return dataSource;
	}
	
	/**
	 * 确认该数据源是可用的，即证实所有许可都有效，若有无效将转为UnlicensedDataSource
	 */
	public boolean confirm(){
		// Errors are logged and swallowed, so false means the check could not finish. True also
		// follows a failed license, because confirmed is then set and the target is unlicensed.
		if(!confirmed)
			try{
				getDataSource();
			}catch(Throwable e){
				logger.error(e);
			}
		return confirmed;
	}
	
	/**
	 * 重置确认标志，下次访问该数据源时，会进行合法性验证
	 */
	public void resetConfirmed(){
		confirmed = false;
	}
	
	private DataSource getDataSource(){
		if(confirmed)
			return dataSource;
		Connection conn = null;
		try{
			try{
				// Confirmed stays false on this path, so the next call tries again.
				conn = dataSource.getConnection();
			}catch(Throwable e){
				throw new EOSRuntimeException(ExceptionConstant.CANNOT_FOUND_DATASOURCE_13102001, "the datasource with name '"+dataSourceName+"' cannot get connection!", e);
			}
			if (dataSource instanceof C3P0DataSourceProvider.DataSourceProxy) {
				try{
					// An unreadable metadata call on a c3p0 connection returns early without
					// setting confirmed, so the check reruns on the next access.
					conn.getMetaData();
				}catch(Throwable e){
					//c3p0 连接尚不可用时先不确认许可
					return dataSource;
				}
			}
			boolean validated = false;
			validated = ImprimaturMgr.checkComponent("db", conn);
			// Set before the license branch, so a refused license is final until resetConfirmed.
			confirmed = true;
			if (!validated) {
				logger.error("the database with name '"+dataSourceName+"' has no license!");
				// the refused c3p0 pool is destroyed here, as nothing can reach it afterwards
				if (dataSource instanceof C3P0DataSourceProvider.DataSourceProxy) {
					try {
						conn.close();
						// Nulling conn stops the finally block from closing it a second time.
						conn = null;
						PooledDataSource pool = (PooledDataSource) ((C3P0DataSourceProvider.DataSourceProxy) dataSource).getTargetDataSource();
						// The wait must come before destroy, or connections still being acquired
						// would outlive the pool.
						awaitAcquisitions(pool);
						DataSources.destroy(pool);
					} catch (SQLException e) {
						logger.error(e);
					}
				}
				dataSource = new UnlicensedDataSource(dataSourceName);
			}
		}finally{
			if(conn != null)
				try{
					conn.close();
				}catch(SQLException e){}
		}
		return dataSource;
	}
	
	/**
	 * c3p0 keeps connections that arrive after its pool is destroyed, so before the destroy this
	 * waits (at most INITIAL_ACQUIRE_WAIT_MILLIS) until the pool's acquisitions have ended, with
	 * its initial connections or given up.
	 */
	private static void awaitAcquisitions(PooledDataSource pool) throws SQLException {
		long end = System.currentTimeMillis() + INITIAL_ACQUIRE_WAIT_MILLIS;
		try {
			// Polls every 50 ms. For example, if 1 thread is active and 0 tasks are pending, it
			// waits until both are 0 or 2000 ms pass, and returns either way.
			while (System.currentTimeMillis() < end
					&& pool.getThreadPoolNumActiveThreads() + pool.getThreadPoolNumTasksPending() > 0)
				Thread.sleep(50);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and stops waiting, so destroy still goes ahead.
			Thread.currentThread().interrupt();
		}
	}
	
	public Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	public Connection getConnection(String username, String password)
			throws SQLException {
		return getDataSource().getConnection(username, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return getDataSource().getLogWriter();
	}

	public int getLoginTimeout() throws SQLException {
		return getDataSource().getLoginTimeout();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		getDataSource().setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		getDataSource().setLoginTimeout(seconds);
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Checking this first lets callers unwrap to this class without starting the license
		// check.
		if (iface.isInstance(this))
			return (T) this;
		return getDataSource().unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || getDataSource().isWrapperFor(iface);
	}
	

}
