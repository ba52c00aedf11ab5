/*
 * Configuration of a cache fed by named SQL on a data source. It holds the data source name, the
 * IDs of the statements that load one entry and all entries, and the primary keys, all as plain
 * strings beside the inherited settings. The cacheName constructor sets only the inherited name.
 */
package com.peldelia.ext.common.cache;

import com.allavan.common.cache.CacheProperty;

/**
 * 命名SQL缓存的配置: 数据由数据源上加载全部/加载一条的命名SQL提供.
 */
public class NamingSqlCacheProperty extends CacheProperty {

	private static final long serialVersionUID = 8207373745031402958L;

	private String dataSourceName;

	private String loadOneSqlID;

	private String loadAllSqlID;

	/**
	 * Kept as one raw string; nothing here parses it.
	 */
	private String primaryKeys;

	public NamingSqlCacheProperty() {
	}

	public NamingSqlCacheProperty(String cacheName) {
		setCacheName(cacheName);
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getLoadOneSqlID() {
		return loadOneSqlID;
	}

	public void setLoadOneSqlID(String loadOneSqlID) {
		this.loadOneSqlID = loadOneSqlID;
	}

	public String getLoadAllSqlID() {
		return loadAllSqlID;
	}

	public void setLoadAllSqlID(String loadAllSqlID) {
		this.loadAllSqlID = loadAllSqlID;
	}

	public String getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(String primaryKeys) {
		this.primaryKeys = primaryKeys;
	}
}
