/*
 * Generic contract for a cache's backing store; setCache links the loader back to its ICache.
 */
package com.allavan.common.cache;

import java.util.Map;

/**
 * 缓存加载器: 缓存的后备存储，缓存启动时预加载，缓存中找不到时加载，变更时同步.
 */
public interface ICacheLoader<K, V> {

	/**
	 * 缓存启动时预加载的数据，null表示没有.
	 */
	Map<K, V> preLoad();

	V get(Object key);

	void put(K key, V value);

	V remove(Object key);

	void setCache(ICache<K, V> cache);
}
