/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache;

import org.jboss.cache.config.Configuration;

/**
 * Creates in-memory caches.
 */
public class DefaultCacheFactory<K, V> {

	public DefaultCacheFactory() {
	}

	/**
	 * @param configuration the configuration (isolation, transactions and replication are not applied: the cache is local)
	 * @param start whether to start the cache at once
	 */
	public CacheSPI<K, V> createCache(Configuration configuration, boolean start) {
		InMemoryCache<K, V> cache = new InMemoryCache<K, V>(configuration);
		if (start) {
			cache.start();
		}
		return cache;
	}
}
