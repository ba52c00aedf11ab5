/*
 * Callback that receives each cache data change as a CacheDataModifiedEvent.
 */
package com.peldelia.ext.common.cache;

/**
 * 缓存数据变更监听器.
 */
public interface CacheDataModificationListener<K, V> {

	void onModification(CacheDataModifiedEvent<K, V> event);
}
