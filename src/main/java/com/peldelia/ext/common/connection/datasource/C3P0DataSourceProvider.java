package com.peldelia.ext.common.connection.datasource;

import com.allavan.common.connection.mbean.DataSourceConfigModel;
import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.beans.PropertyVetoException;

import javax.sql.DataSource;

/**
 * c3p0连接池数据源提供者.
 */
public class C3P0DataSourceProvider implements IDataSourceProvider {

	private String dataSourceName;

	private ComboPooledDataSource cpds;

	/**
	 * Sets up a c3p0 pool from the item; a blank pool size keeps c3p0's default. The pool opens
	 * its connections on first use.
	 */
	public void configure(DataSourceConfigModel.DataSourceItem dataSourceItem) {
		// Only a C3p0DataSourceItem can be passed; any other item type throws ClassCastException
		// here.
		C3p0DataSourceItem item = (C3p0DataSourceItem) dataSourceItem;
		dataSourceName = item.getGroupName();
		// sizes are read before the pool is made, so a bad value leaves no pool behind
		int poolSize = toInt(item.getC3p0Poolsize());
		int minPoolSize = toInt(item.getC3p0Minpoolsize());
		int maxPoolSize = toInt(item.getC3p0Maxpoolsize());
		cpds = new ComboPooledDataSource();
		try {
			// A veto from the pool is rethrown unchecked.
			cpds.setDriverClass(item.getC3p0DriverClass());
		} catch (PropertyVetoException e) {
			throw new RuntimeException(e);
		}
		cpds.setJdbcUrl(item.getC3p0Url());
		cpds.setUser(item.getC3p0Username());
		cpds.setPassword(item.getC3p0Password());
		// A blank setting gives -1 and keeps c3p0's default; an explicit negative such as "-5" is
		// skipped too, while "0" is passed on.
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
		// A value that is not a number, such as "ten", throws NumberFormatException.
		return (value == null || value.trim().length() == 0) ? -1 : Integer.parseInt(value.trim());
	}

	public DataSource getDataSource() {
		// Each call gives a new proxy over the same pool.
		return new DataSourceProxy(dataSourceName, cpds);
	}

	/**
	 * Stands for a c3p0 pool; {@link #getTargetDataSource()} gives the pool, to destroy it.
	 */
	public static class DataSourceProxy extends DataSourceWrapper {

		public DataSourceProxy(String dataSourceName, DataSource targetDataSource) {
			super(dataSourceName, targetDataSource);
		}
	}
}
