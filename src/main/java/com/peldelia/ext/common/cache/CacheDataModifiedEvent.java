/*
 * Mutable event that gives the kind of cache change and the affected entries as a map. Both are
 * set through setters after construction and are null until then.
 */
package com.peldelia.ext.common.cache;

import java.util.Map;

/**
 * 缓存数据变更事件: 变更类型和变更的数据.
 */
public class CacheDataModifiedEvent<K, V> {

	/**
	 * 变更类型，名称与底层缓存的节点变更类型一致.
	 */
	public enum ModificationType {
		PUT_DATA, REMOVE_DATA, PUT_MAP
	}

	private ModificationType modificationType;

	private Map<K, V> cacheData;

	public CacheDataModifiedEvent() {
	}

	public ModificationType getModificationType() {
		return modificationType;
	}

	public void setModificationType(ModificationType modificationType) {
		this.modificationType = modificationType;
	}

	public Map<K, V> getCacheData() {
		return cacheData;
	}

	public void setCacheData(Map<K, V> cacheData) {
		this.cacheData = cacheData;
	}
}
