/*
 * Hands out JDBC connections for named data sources or for data sources a contribution refers to.
 * Every public getter first passes the data source name through a pluggable mapper, resolves it
 * with DataSourceHelper, and then builds the connection through ConnectionFactory with the current
 * synchronization manager. The mapper is chosen once, when the class loads, and all callers share
 * it.
 */
package com.allavan.common.connection;

import com.allavan.infra.connection.ConnectionFactory;
import com.allavan.infra.connection.ISynchronizationManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.peldelia.common.connection.impl.SynchronizationManagers;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/** 
 * 获取Connection工具类.<br/>
 */
public class ConnectionHelper {

	private static final Logger logger = TraceLoggerFactory.getLogger(ConnectionHelper.class);

	/**
	 * Identity mapping unless the static block below replaces it.
	 */
	private static IDataSourceRefMapping mapper = new EmptyRefMapping();

	static {
		BufferedReader reader = null;
		try {
			// The resource's first line names the mapper class. That class must implement
			// IDataSourceRefMapping and have an accessible no-argument constructor, otherwise the
			// identity mapping stays.
			URL conf = ConnectionHelper.class.getClassLoader().getResource("META-INF/com.allavan.conn.refmapping");
			if (conf != null) {
				reader = new BufferedReader(new InputStreamReader(conf.openStream()));
				String clazzName = reader.readLine();
				if (clazzName != null) {
					Class clazz = Class.forName(clazzName);
					if (IDataSourceRefMapping.class.isAssignableFrom(clazz) == true) {
						mapper = (IDataSourceRefMapping) clazz.newInstance();
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including a bad class name, is printed to standard error, and class
			// initialization still completes with the identity mapper.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static Connection doInGetConnection(String dataSourceName, DataSource dataSource) {
		// DataSourceHelper.getDataSource already falls back to the default source, so null here
		// means the default source is missing too.
		if (dataSource == null) {
			throw new EOSRuntimeException(ExceptionConstant.CANNOT_FOUND_DATASOURCE_13102001,
					new String[] { dataSourceName });
		}
		ISynchronizationManager synchronizationManager = SynchronizationManagers.getSynchronizationManager();
		Connection conn = ConnectionFactory.createConnection(dataSource, synchronizationManager);

		// Isolation is set only when no Spring transaction synchronization is active on this
		// thread. A cached value of -1 leaves the driver's setting untouched.
		if (TransactionSynchronizationManager.isSynchronizationActive() == false) {
			int transactionIsolation = DataSourceCache.getTransactionIsolation(dataSourceName);
			if (transactionIsolation != -1) {
				try {
					conn.setTransactionIsolation(transactionIsolation);
				} catch (SQLException e) {
					// A failure is logged and the connection is still returned.
					logger.error("set Transaction Isolation has error.", e);
				}
			}
		}

		return conn;
	}

	/**
	 * 获得运行期内的Datasource对应的连接. <br/>
	 * 
	 * @param dataSourceName Datasource的名字
	 * @return 数据库连接
	 * 
	 */
	@Deprecated
	public static Connection getConnection(String dataSourceName) {
		String _dsName = mapper.mapping(dataSourceName);
		DataSource dataSource = DataSourceHelper.getDataSource(_dsName);
		return doInGetConnection(_dsName, dataSource);
	}

	@Deprecated
	public static Connection getConnection() {
		// Works like the named getter with the name "default", so a mapper can redirect the
		// default source as well.
		String _dsName = mapper.mapping(DataSourceHelper.DEFAULT_DATASOURCE_NAME);
		DataSource dataSource = DataSourceHelper.getDataSource(_dsName);
		return doInGetConnection(_dsName, dataSource);
	}

	public static Connection getContributionConnection(String contributionName, String dataSourceAlias) {
		String dataSourceName = DataSourceHelper.getReferencedDataSourceName(contributionName, dataSourceAlias);
		String _dsName = mapper.mapping(dataSourceName);
		DataSource dataSource = DataSourceHelper.getDataSource(_dsName);
		return doInGetConnection(dataSourceName, dataSource);
	}

	public static Connection getCurrentContributionConnection(String dataSourceAlias) {
		// Without a current contribution the alias is ignored, and "default" goes through the
		// mapper.
		String dataSourceName = DataSourceHelper.getReferencedDataSourceName(dataSourceAlias);
		String _dsName = mapper.mapping(dataSourceName);
		DataSource dataSource = DataSourceHelper.getDataSource(_dsName);
		return doInGetConnection(dataSourceName, dataSource);
	}

	public interface IDataSourceRefMapping {
		public String mapping(String dsName);
	}

	static class EmptyRefMapping implements IDataSourceRefMapping {
		public String mapping(String dsName) {
			return dsName;
		}
	}

}
