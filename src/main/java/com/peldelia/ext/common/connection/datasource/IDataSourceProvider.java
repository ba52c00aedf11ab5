package com.peldelia.ext.common.connection.datasource;

import com.allavan.common.connection.mbean.DataSourceConfigModel;

import javax.sql.DataSource;

/**
 * 数据源提供者: builds the data source of one configured item.
 */
public interface IDataSourceProvider {

	/**
	 * Takes the settings of the item; called once before {@link #getDataSource()}.
	 */
	public void configure(DataSourceConfigModel.DataSourceItem dataSourceItem);

	/**
	 * Only valid after configure has been called.
	 */
	public DataSource getDataSource();
}
