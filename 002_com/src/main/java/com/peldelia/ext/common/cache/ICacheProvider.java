package com.peldelia.ext.common.cache;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.common.cache.ICache;

/**
 * 缓存提供者，带有类型、是否支持事务和优先级；缓存按提供者类名创建(com.peldelia.common.cache.impl.CacheHelper).
 */
public interface ICacheProvider extends com.peldelia.common.cache.impl.ICacheProvider {

	ICache<?, ?> buildCache(CacheProperty cacheConfig) throws CacheRuntimeException;

	String getType();

	boolean isTransactionSupported();

	int getPriority();
}
