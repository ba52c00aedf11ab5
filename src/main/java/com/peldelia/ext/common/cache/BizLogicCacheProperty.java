/*
 * Holds the settings of a cache whose data comes from business logic. These are the qualified
 * names of the logic that loads one entry and of the logic that loads all, the data type, and the
 * primary keys, each a plain string with a getter and setter. The cacheName constructor only sets
 * the inherited name.
 */
package com.peldelia.ext.common.cache;

import com.allavan.common.cache.CacheProperty;

/**
 * 业务逻辑缓存的配置: 数据由加载全部/加载一条的业务逻辑提供.
 */
public class BizLogicCacheProperty extends CacheProperty {

	private static final long serialVersionUID = 6311964706305826716L;

	private String loadOneBizQName;

	private String loadAllBizQName;

	private String dataType;

	/**
	 * Kept as one unparsed string; nothing here splits it.
	 */
	private String primaryKeys;

	public BizLogicCacheProperty() {
	}

	public BizLogicCacheProperty(String cacheName) {
		setCacheName(cacheName);
	}

	public String getLoadOneBizQName() {
		return loadOneBizQName;
	}

	public void setLoadOneBizQName(String loadOneBizQName) {
		this.loadOneBizQName = loadOneBizQName;
	}

	public String getLoadAllBizQName() {
		return loadAllBizQName;
	}

	public void setLoadAllBizQName(String loadAllBizQName) {
		this.loadAllBizQName = loadAllBizQName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(String primaryKeys) {
		this.primaryKeys = primaryKeys;
	}
}
