package com.peldelia.ext.common.cache;

/**
 * 缓存提供者；缓存按提供者类名创建(com.peldelia.common.cache.impl.CacheHelper).
 */
public interface ICacheProvider extends com.peldelia.common.cache.impl.ICacheProvider {
}
