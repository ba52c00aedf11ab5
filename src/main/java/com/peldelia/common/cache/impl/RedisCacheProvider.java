/*
 * Builds a RedisCache for each cache configuration and identifies itself by the type string
 * RedisCacheProvider, with no transaction support and priority 0.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.common.cache.ICache;
import com.peldelia.ext.common.cache.ICacheProvider;

public class RedisCacheProvider implements ICacheProvider {

    public static final String REDIS_CACHE_PROVIDER_TYPE = "RedisCacheProvider";

    /**
     * Each call creates a new cache instance. Nothing is pooled or reused here.
     */
    public ICache<?, ?> buildCache(CacheProperty cacheConfig) throws CacheRuntimeException {
        return new RedisCache<Object, Object>(cacheConfig);
    }

    public String getType() {
        return REDIS_CACHE_PROVIDER_TYPE;
    }

    public boolean isTransactionSupported() {
        return false;
    }

    public int getPriority() {
        return 0;
    }

}
