package com.peldelia.common.schedule.impl.taskstore;

import com.allavan.common.connection.ConnectionHelper;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.quartz.SchedulerConfigException;
import org.quartz.impl.jdbcjobstore.JobStoreCMT;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.SchedulerSignaler;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;

/**
 * Job store over a data source of the platform (named by org.quartz.jobStore.dataSource and
 * looked up in the DataSourceCache). Work done for callers joins their platform transaction;
 * the scheduler's own work uses plain connections and commits by itself.
 */
public class DataSourceJobStoreCMT extends JobStoreCMT {

	/**
	 * Appended to the data source name to name the provider of plain connections.
	 */
	private static final String NON_MANAGED_SUFFIX = "#nonManagedTX";

	/**
	 * Both connection providers are the platform's, replacing any pool Quartz made from its own
	 * properties, so every connection comes from the DataSourceCache and its licence check.
	 */
	@Override
	public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler signaler) throws SchedulerConfigException {
		// This one name is both the Quartz provider name and the platform data source looked up
		// behind both providers.
		String dataSourceName = getDataSource();
		DBConnectionManager.getInstance().addConnectionProvider(dataSourceName, new PlatformConnectionProvider(dataSourceName, true));
		// Both providers are registered before super.initialize, so they are in place when the
		// store starts. For example, "qrtzDS" gives the plain provider "qrtzDS#nonManagedTX".
		setNonManagedTXDataSource(dataSourceName + NON_MANAGED_SUFFIX);
		// Both names lead to the same platform data source; only the managed flag differs.
		DBConnectionManager.getInstance().addConnectionProvider(getNonManagedTXDataSource(), new PlatformConnectionProvider(dataSourceName, false));
		super.initialize(loadHelper, signaler);
	}

	static class PlatformConnectionProvider implements ConnectionProvider {

		private final String dataSourceName;

		private final boolean managed;

		PlatformConnectionProvider(String dataSourceName, boolean managed) {
			this.dataSourceName = dataSourceName;
			this.managed = managed;
		}

		public Connection getConnection() throws SQLException {
			if (managed) {
				// bound to the platform transaction of the calling thread, if there is one
				return ConnectionHelper.getConnection(dataSourceName);
			}
			// Plain connections come straight from the cache, outside any platform transaction, so
			// Quartz commits them itself.
			DataSource dataSource = DataSourceCache.getDataSource(dataSourceName);
			if (dataSource == null) {
				// A name missing from the cache fails here with the name, instead of later on a
				// null data source.
				throw new SQLException("There is no DataSource named '" + dataSourceName + "'");
			}
			return dataSource.getConnection();
		}

		/**
		 * The pool belongs to the platform, so it is left open.
		 */
		public void shutdown() throws SQLException {
		}
	}
}
