/*
 * Contract for factories that turn a cache configuration into a ready cache instance.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.common.cache.ICache;

public interface ICacheProvider {

	ICache<?, ?> buildCache(CacheProperty cacheConfig) throws CacheRuntimeException;

}
