/*
 * Builds a cache operation object: each call reads the Redis settings through ConfigUtils and
 * returns a new RedisOperationImpl bound to the given namespace.
 */
package com.allavan.common.distributedcache;

import com.peldelia.common.distributedcache.impl.RedisOperationImpl;
import com.peldelia.common.distributedcache.utils.ConfigUtils;

public class DisCacheOperationFactory {

	/**
	 * 创建一个分布式缓存管理器: </br>
	 * @param namespace 命名空间
	 * @return
	 */
	public static IDistributedCacheOperation createDisCacheOperation(String namespace) {
		return new RedisOperationImpl(ConfigUtils.getConfigFromFile(), namespace);
	}

}
