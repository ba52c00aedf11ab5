/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache;

/**
 * A node of the cache.
 */
public interface NodeSPI<K, V> {

	/** Number of data entries in the node. */
	int dataSize();
}
