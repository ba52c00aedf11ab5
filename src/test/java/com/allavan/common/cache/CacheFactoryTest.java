/*
 * Exercises the cache factory and the cache helpers through one shared singleton, which is why
 * every test uses its own cache names. It checks create, find, exists and destroy on named local
 * caches, and the error code for a duplicate name. It also covers the business-data cache builders
 * with their loader and query settings, and a transactional biz logic cache backed by the JBoss
 * implementation. System properties are set once, before any test runs.
 */
package com.allavan.common.cache;

import static org.junit.Assert.*;

import com.peldelia.common.cache.impl.JBossCache;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 5 jobs 1, 3, 4 (named, business-data and JBoss caches) and their rules. */
public class CacheFactoryTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets the properties before any test method touches CacheFactory.
	 */
	@BeforeClass
	public static void props() {
		System.setProperty("allavan.app.config", tmp.getRoot().getPath()); // no user config: no distributed cache
		System.setProperty("allavan.server.name", "cacheServer");
	}

	@Test
	public void namedCachesAndDuplicateAndDestroy() {
		CacheFactory f = CacheFactory.getInstance();
		ICache<String, String> c = (ICache<String, String>) f.createCache(CacheProperty.newLocalCacheProperty("c1"));
		c.put("k", "v");
		assertEquals("v", f.findCache("c1").get("k"));
		assertTrue(f.exists("c1"));
		assertTrue(f.keySet().contains("c1"));
		try {
			// A second create under a live name must fail with code 13100050 and leave the first
			// cache registered, as the assertSame below checks.
			f.createCache(CacheProperty.newLocalCacheProperty("c1"));
			fail();
		} catch (CacheRuntimeException e) {
			assertEquals("13100050", e.getCode());
		}
		assertSame(c, f.findCache("c1"));
		f.destroyCache("c1");
		assertFalse(f.exists("c1"));
		assertNull(f.findCache("c1"));
		// Destroying the cache also empties the instance the test still holds.
		assertEquals(0, c.size());

		f.createCache(CacheProperty.newLocalCacheProperty("c2"));
		// The no-argument destroyCache removes every cache, so c2 no longer exists.
		f.destroyCache();
		assertFalse(CacheFactory.getInstance().exists("c2"));
	}

	@Test
	public void businessDataCaches() {
		ICache<Object, Object> sql = (ICache<Object, Object>) CacheUtil.createNamingSqlCache("sql", false, null, "none", "ds",
				"all", "one", "id", null, null);
		sql.put("id1", "row1");
		assertEquals(new HashSet<Object>(Arrays.asList("id1")), CacheUtil.getAllKeys("sql"));
		assertEquals(Arrays.asList("row1"), CacheUtil.getAllValues("sql"));
		assertFalse(CacheUtil.isClusteredCache(sql));
		// A naming SQL cache is expected to name the naming SQL loader class as its cache loader.
		assertEquals(com.peldelia.ext.das.sql.cache.NamingSqlCacheLoader.class.getName(), sql.getCacheConfig().getCacheLoader());
		// a duplicate name fails with its code and leaves the existing cache
		try {
			CacheUtil.createNamingSqlCache("sql", false, null, "none", "ds", "all", "one", "id", null, null);
			fail();
		} catch (CacheRuntimeException e) {
			assertEquals("13100050", e.getCode());
		}
		assertSame(sql, CacheUtil.findCache("sql"));

		ICache<Object, Object> biz = (ICache<Object, Object>) CacheUtil.createBizLogicCache("biz", false, null, "q.all", "q.one",
				"T", "id");
		biz.put(1, "b");
		assertEquals(Arrays.asList("b"), CacheUtil.getAllValues("biz"));
		ICache<?, ?> entity = CacheUtil.createDataEntityCache("entity", false, null, "ds", "q.Entity");
		assertTrue(CacheUtil.getAllKeys("entity").isEmpty());
		assertEquals("q.Entity", ((com.peldelia.ext.common.cache.DataEntityCacheProperty) entity.getCacheConfig()).getDataEntityQName());
		// An unknown cache name yields an empty key set, not an error.
		assertTrue(CacheUtil.getAllKeys("unknown").isEmpty());
	}

	@Test
	public void transactionalCacheOnJBossCache() {
		// This overload takes the value read_committed and two more nulls, and the test expects
		// the resulting cache to be a JBossCache.
		ICache<Object, Object> c = (ICache<Object, Object>) CacheUtil.createBizLogicCache("tx", false, null, "read_committed",
				"q.all", "q.one", "T", "id", null, null);
		assertTrue(c instanceof JBossCache);
		c.put("a", 1);
		c.put("b", 2);
		assertEquals(2, c.size());
		assertEquals(1, c.get("a"));
		assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), c.keySet());
		// remove returns the value it took out, 2 for key b, which leaves one entry.
		assertEquals(2, c.remove("b"));
		assertEquals(1, c.size());
		CacheUtil.destroyCache("tx");
		assertNull(CacheUtil.findCache("tx"));
	}
}
