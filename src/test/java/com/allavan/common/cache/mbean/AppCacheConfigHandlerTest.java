/*
 * Drives the cache configuration handler end to end against a cache.xml written into a temporary
 * folder that the system property points at. The handler loads and starts the file, and the cache
 * factory then builds the declared cache. It fills the cache first from the loader's preload map
 * and then from the loader's get on a miss. Creating a cache through the factory with the save
 * flag writes it back into the same file. Marking a group for deletion and passing the model to
 * toLoad removes that cache, and after stop the saved cache no longer exists.
 */
package com.allavan.common.cache.mbean;

import static org.junit.Assert.*;

import com.allavan.common.cache.CacheFactory;
import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.ICache;
import com.allavan.common.cache.ICacheLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 5 job 2: caches declared in configuration, and the loader rule. */
public class AppCacheConfigHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Backing store counting its loads; preloads one entry. */
	public static class CountingLoader implements ICacheLoader<Object, Object> {
		/**
		 * Static because the loader instance is made by the cache code from the class name in the
		 * XML. It is never reset, so the check for exactly one load holds only when this test runs
		 * once per JVM.
		 */
		static int loads;

		public Map<Object, Object> preLoad() {
			return Collections.<Object, Object> singletonMap("pre", "p");
		}

		public Object get(Object key) {
			loads++;
			return "loaded:" + key;
		}

		public void put(Object key, Object value) {
		}

		public Object remove(Object key) {
			return null;
		}

		public void setCache(ICache<Object, Object> cache) {
		}
	}

	@Test
	public void configuredCaches() throws Exception {
		// Points the application configuration at the temporary folder, where cache.xml is created
		// next.
		System.setProperty("allavan.app.config", tmp.getRoot().getPath());
		File file = tmp.newFile("cache.xml");
		Files.write(file.toPath(), ("<configuration><module name=\"Cache\"><group name=\"userCache\">"
				+ "<configValue key=\"CacheProvider\">com.peldelia.common.cache.impl.HashMapCacheProvider</configValue>"
				+ "<configValue key=\"CacheLoader\">" + CountingLoader.class.getName() + "</configValue>"
				+ "<configValue key=\"Size\">10</configValue></group></module></configuration>").getBytes(StandardCharsets.UTF_8));
		AppCacheConfigHandler h = new AppCacheConfigHandler(new String[] { file.getPath() });
		// doLoad parses the file into a model and start applies it. The assertions below find the
		// cache afterwards, and later finds return the same instance.
		h.start(h.doLoad());

		CacheFactory f = CacheFactory.getInstance();
		ICache<Object, Object> c = (ICache<Object, Object>) f.findCache("userCache");
		assertNotNull(c);
		assertSame(c, f.findCache("userCache")); // built once, on the first find
		assertEquals("10", c.getCacheConfig().getOtherProperties().getProperty("Size"));
		// "pre" comes from preLoad, so it is served without a call to get and does not count as a
		// load.
		assertEquals("p", c.get("pre"));
		assertEquals("loaded:x", c.get("x"));
		assertEquals("loaded:x", c.get("x"));
		// The second get of "x" is a hit, so loads stays at 1 after two reads.
		assertEquals(1, CountingLoader.loads); // the loader is asked once, on the first miss

		CacheProperty p = CacheProperty.newLocalCacheProperty("savedCache");
		p.getOtherProperties().setProperty("CacheMode", "LOCAL");
		// The true flag makes the factory persist the new cache into the handler's file, which is
		// read back and reloaded below.
		f.createCache(p, true);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("savedCache") && text.contains("LOCAL"));
		assertTrue(h.doLoad().keySet().contains("savedCache"));

		CacheConfigModel model = h.doLoad();
		// Marking the group with this status and handing the model to toLoad deletes the cache
		// rather than updating it.
		model.getCacheProperty("userCache").getOtherProperties().setProperty("_cacheOperationStatus", "DELETE");
		h.toLoad(model);
		assertFalse(f.exists("userCache"));
		assertNull(f.findCache("userCache"));

		h.stop(null);
		assertFalse(CacheFactory.getInstance().exists("savedCache"));
	}
}
