package com.peldelia.common.cache.impl;

import static org.junit.Assert.*;

import com.allavan.common.cache.CacheFactory;
import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheUtil;
import com.allavan.common.cache.ICache;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Job 4: a clustered cache of CacheUtil is a RedisCache when the distributed cache is configured. */
public class RedisCacheTest {

	@BeforeClass
	public static void props() {
		// Set before CacheUtil reads the config; "config" is resolved against the working
		// directory.
		System.setProperty("allavan.app.config", "config");
		System.setProperty("allavan.app.name", "dct");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void twoRuntimesShareEntries() {
		// Clustered, so with the distributed cache configured this is a RedisCache.
		ICache<Object, Object> cache = (ICache<Object, Object>) CacheUtil.createBizLogicCache("dct_users", true, null, null, null, null, null);
		assertTrue(cache instanceof RedisCache);
		// the other runtime: its own provider and cache over the same namespace
		ICache<Object, Object> other = (ICache<Object, Object>) new RedisCacheProvider().buildCache(CacheProperty.newLocalCacheProperty("dct_users"));
		try {
			// Cleared first so entries left on the shared server by an earlier run do not count.
			other.clear();
			cache.put(1, "a");
			Jedis jedis = new Jedis("127.0.0.1", 6379);
			// The set named after the cache lists each entry's key.
			assertTrue(jedis.smembers("EOS:dct_users").contains("EOS:dct_users:01"));
			jedis.close();
			assertEquals("a", other.get(1));
			assertTrue(other.containsKey(1));
			other.put(2, "b");
			assertEquals("b", cache.get(2));
			// one runtime destroying its cache leaves the shared entries to the other
			CacheFactory.getInstance().destroyCache("dct_users");
			assertEquals("a", other.get(1));
			other.clear();
			assertTrue(other.isEmpty());
		} finally {
			((RedisCache<Object, Object>) other).stop();
		}
	}
}
