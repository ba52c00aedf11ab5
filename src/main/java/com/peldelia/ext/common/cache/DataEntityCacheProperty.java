/*
 * Configuration of a cache whose data comes from one data entity of a data source. It holds the
 * data source name and the entity's qualified name as plain strings beside the inherited settings.
 * The cacheName constructor sets only the inherited name.
 */
package com.peldelia.ext.common.cache;

import com.allavan.common.cache.CacheProperty;

/**
 * 数据对象缓存的配置: 数据来自数据源中的一个数据对象.
 */
public class DataEntityCacheProperty extends CacheProperty {

	private static final long serialVersionUID = -1702583460617519380L;

	private String dataSourceName;

	private String dataEntityQName;

	public DataEntityCacheProperty() {
	}

	public DataEntityCacheProperty(String cacheName) {
		setCacheName(cacheName);
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDataEntityQName() {
		return dataEntityQName;
	}

	public void setDataEntityQName(String dataEntityQName) {
		this.dataEntityQName = dataEntityQName;
	}
}
