/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache;

import java.util.Map;
import java.util.Set;

import org.jboss.cache.config.Configuration;

/**
 * A tree of nodes, each node holding a map of data.
 */
public interface CacheSPI<K, V> {

	/** The invocation context of the calling thread. */
	InvocationContext getInvocationContext();

	V get(Fqn fqn, K key);

	V put(Fqn fqn, K key, V value);

	void put(Fqn fqn, Map<K, V> data);

	V remove(Fqn fqn, K key);

	void clearData(Fqn fqn);

	/** A copy of the keys of the node, null when the node does not exist. */
	Set<K> getKeys(Fqn fqn);

	/** The node, null when it does not exist. */
	NodeSPI<K, V> getNode(Fqn fqn);

	/** Adds an object annotated with CacheListener. */
	void addCacheListener(Object listener);

	void start();

	void stop();

	Configuration getConfiguration();
}
