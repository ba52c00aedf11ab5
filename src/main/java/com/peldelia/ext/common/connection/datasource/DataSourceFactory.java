package com.peldelia.ext.common.connection.datasource;

import com.allavan.common.connection.mbean.DataSourceConfigModel.DataSourceItem;
import com.peldelia.common.connection.impl.datasource.JNDIDataSourceProvider;
import com.peldelia.common.connection.impl.datasource.ext.UnconfirmedDataSource;

import javax.sql.DataSource;

/**
 * 数据源工厂: builds the data source of a configured item.
 */
public final class DataSourceFactory {

	private DataSourceFactory() {
	}

	/**
	 * Builds the data source with the provider of the item's type. Every configured data source
	 * is returned unconfirmed, so its licence is checked on first access. Errors are passed on.
	 * 
	 * @param item the configured item
	 * @return the unconfirmed data source
	 */
	public static DataSource getDataSource(DataSourceItem item) {
		IDataSourceProvider provider = null;
		switch (item.getType()) {
		case DataSourceItem.C3P0_DATASOURCE:
			provider = new C3P0DataSourceProvider();
			break;
		case DataSourceItem.JNDI_DATASOURCE:
			provider = new JNDIDataSourceProvider();
			break;
		default:
			// Any other type fails before a provider is configured, naming both the type and the
			// group name.
			throw new IllegalArgumentException("unknown datasource type " + item.getType() + " of '"
					+ item.getGroupName() + "'");
		}
		provider.configure(item);
		DataSource dataSource = provider.getDataSource();
		// Wrapped under the group name, the same name the item was configured under.
		return new UnconfirmedDataSource(item.getGroupName(), dataSource);
	}
}
