/*
 * Builds a Spring DataSourceTransactionManager for one data source, chosen by the config group's
 * data source name or by the helper's default name when none is set. The base class setup runs
 * first, then the data source is looked up and the manager is initialised against it.
 */
package com.peldelia.common.transaction.impl.datasource;

import com.allavan.common.connection.DataSourceHelper;
import com.peldelia.ext.common.transaction.AbstractTransactionManagerProvider;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public class DataSourceTransactionManagerProvider extends AbstractTransactionManagerProvider {

	public final static String DATA_SOURCE = "datasource";
	
	public DataSourceTransactionManagerProvider() {
		tm = new DataSourceTransactionManager();
	}
	
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		DataSourceTransactionManager dsm = (DataSourceTransactionManager) tm;
		String alias = configGroup.getDataSourceName();
		if(alias == null) {
			alias = DataSourceHelper.DEFAULT_DATASOURCE_NAME;
		}
		DataSource dataSource = DataSourceHelper.getDataSource(alias);
		// When no data source is registered under the alias, the manager is dropped and left
		// uninitialised, so the provider hands out null and callers must check for it.
		if(dataSource == null) {
			this.tm = null;
			return;
		}
		dsm.setDataSource(dataSource);
		dsm.afterPropertiesSet();
	}

}
