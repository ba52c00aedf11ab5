/*
 * Defines the map-like operations a cache offers, plus access to the CacheProperty it was
 * configured with.
 */
package com.allavan.common.cache;

import java.util.Set;

/**
 * 缓存接口.
 */
public interface ICache<K, V> {

	V get(Object key);

	void put(K key, V value);

	V remove(Object key);

	void clear();

	boolean containsKey(Object key);

	/**
	 * 缓存中所有的Key，只读.
	 */
	Set<K> keySet();

	boolean isEmpty();

	int size();

	/**
	 * 缓存的配置信息.
	 */
	CacheProperty getCacheConfig();
}
