/*
 * Collects CacheProperty entries keyed by cache name in a LinkedHashMap, so keySet iterates in
 * insertion order.
 */
package com.allavan.common.cache.mbean;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.config.mbean.IConfigModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 缓存配置模型: 缓存名到缓存配置的映射，保持配置中的顺序.
 */
public class CacheConfigModel implements IConfigModel {

	private static final long serialVersionUID = -3349204977584103451L;

	private Map<String, CacheProperty> cacheProperties = new LinkedHashMap<String, CacheProperty>();

	public CacheConfigModel() {
	}

	public void putCacheProperty(CacheProperty cacheProperty) {
		// A second property with the same cache name replaces the first but keeps its original
		// position; a null name is accepted as a key.
		cacheProperties.put(cacheProperty.getCacheName(), cacheProperty);
	}

	public CacheProperty getCacheProperty(String cacheName) {
		return cacheProperties.get(cacheName);
	}

	/**
	 * Returns the map's live key view, so removing a name from it drops that cache's entry.
	 */
	public Set<String> keySet() {
		return cacheProperties.keySet();
	}
}
