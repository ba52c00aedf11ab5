/*
 * Lets a cache of caches use the parser's registry as its loader. get builds a new cache from the
 * stored settings, put stores only the cache's settings, and remove drops those settings.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.ICache;
import com.allavan.common.cache.ICacheLoader;

import java.util.Map;

/**
 * 缓存加载类
 */
public class FactoryCacheLoader implements ICacheLoader<String, ICache<?,?>> {	

	/**
	 * 该方法为空实现
	 */
	public Map<String, ICache<?,?>> preLoad() {
		return null;
	}
	
	/**
	 * 按缓存名称从配置解析器中取得配置，并据此创建缓存
	 */
	public ICache<?, ?> get(Object key) {
		// Non-String keys and unregistered names give null. Each successful call builds a new
		// cache instead of returning a shared one.
		if (key != null&&key instanceof String) {
			CacheProperty cacheConfig = CacheConfigParser.getInstance().getCacheProperty((String) key);
			if (cacheConfig != null) {
				return CacheHelper.createCache(cacheConfig);
			}
		}
		return null;
	}
	
	/**
	 * 设置缓存
	 */
	public void put(String key, ICache<?,?> value) {
		if (key != null&&value!=null) {
			CacheConfigParser.getInstance().putCacheProperty(key, value.getCacheConfig());
		}
	}

	/**
	 * 移除缓存
	 */
	public ICache<?,?> remove(Object key) {
		if (key != null&&key instanceof String) {
			CacheConfigParser.getInstance().removeCacheProperty((String) key);
		}
		// Always returns null, even when an entry was removed.
		return null;
	}

	//由于ICacheLoader接口中存在setCache方法，故而implements该接口引起
	public void setCache(ICache<String, ICache<?,?>> cache) {
		
	}

}
