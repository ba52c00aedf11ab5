package com.peldelia.ext.common.cache;

import com.allavan.common.cache.CacheProperty;

/**
 * 缓存帮助类，委托给com.peldelia.common.cache.impl.CacheHelper.
 */
public class CacheHelper {

	/**
	 * 检查是否允许集群缓存，不允许时抛出异常.
	 */
	public static void clusterModeCheck() throws Exception {
		com.peldelia.common.cache.impl.CacheHelper.clusterModeCheck();
	}

	public static boolean isClustered(CacheProperty cacheConfig) {
		return com.peldelia.common.cache.impl.CacheHelper.isClustered(cacheConfig);
	}
}
