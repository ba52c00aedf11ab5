/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.cache.config.Configuration;
import org.jboss.cache.notifications.annotation.NodeModified;
import org.jboss.cache.notifications.event.NodeModifiedEvent;

/**
 * The cache: nodes by name, each a map. Data calls need a started cache unless the calling
 * thread's option skips the status check. After a change the NodeModified methods of the
 * listeners get one event with the changed data.
 */
class InMemoryCache<K, V> implements CacheSPI<K, V> {

	private final Configuration configuration;

	/**
	 * Nodes sit in a flat map keyed by full name, so a put under "/a/b" creates no "/a" node and
	 * getNode of "/a" stays null. JBoss Cache differs: its nodes form a tree whose parents are
	 * created on the way.
	 */
	private final Map<Fqn, Node<K, V>> nodes = new HashMap<Fqn, Node<K, V>>();

	private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

	private final ThreadLocal<InvocationContext> contexts = new ThreadLocal<InvocationContext>() {
		@Override
		protected InvocationContext initialValue() {
			return new InvocationContext();
		}
	};

	private volatile boolean started;

	InMemoryCache(Configuration configuration) {
		this.configuration = configuration;
	}

	public InvocationContext getInvocationContext() {
		return contexts.get();
	}

	private void checkStatus() {
		if (!started && !getInvocationContext().getOptionOverrides().isSkipCacheStatusCheck()) {
			throw new IllegalStateException("Cache not in STARTED state!");
		}
	}

	public V get(Fqn fqn, K key) {
		checkStatus();
		synchronized (nodes) {
			Node<K, V> node = nodes.get(fqn);
			return node == null ? null : node.data.get(key);
		}
	}

	public V put(Fqn fqn, K key, V value) {
		checkStatus();
		V old;
		synchronized (nodes) {
			old = getOrCreate(fqn).data.put(key, value);
		}
		Map<K, V> changed = new HashMap<K, V>();
		changed.put(key, value);
		notifyModified(NodeModifiedEvent.ModificationType.PUT_DATA, changed);
		return old;
	}

	public void put(Fqn fqn, Map<K, V> data) {
		checkStatus();
		synchronized (nodes) {
			getOrCreate(fqn).data.putAll(data);
		}
		notifyModified(NodeModifiedEvent.ModificationType.PUT_MAP, new HashMap<K, V>(data));
	}

	public V remove(Fqn fqn, K key) {
		checkStatus();
		V old;
		synchronized (nodes) {
			Node<K, V> node = nodes.get(fqn);
			if (node == null || !node.data.containsKey(key)) {
				return null;
			}
			old = node.data.remove(key);
		}
		Map<K, V> changed = new HashMap<K, V>();
		changed.put(key, old);
		notifyModified(NodeModifiedEvent.ModificationType.REMOVE_DATA, changed);
		return old;
	}

	public void clearData(Fqn fqn) {
		checkStatus();
		Map<K, V> removed;
		synchronized (nodes) {
			Node<K, V> node = nodes.get(fqn);
			if (node == null || node.data.isEmpty()) {
				return;
			}
			removed = new HashMap<K, V>(node.data);
			node.data.clear();
		}
		notifyModified(NodeModifiedEvent.ModificationType.REMOVE_DATA, removed);
	}

	public Set<K> getKeys(Fqn fqn) {
		checkStatus();
		synchronized (nodes) {
			Node<K, V> node = nodes.get(fqn);
			return node == null ? null : Collections.unmodifiableSet(new HashSet<K>(node.data.keySet()));
		}
	}

	public NodeSPI<K, V> getNode(Fqn fqn) {
		checkStatus();
		synchronized (nodes) {
			return nodes.get(fqn);
		}
	}

	private Node<K, V> getOrCreate(Fqn fqn) {
		Node<K, V> node = nodes.get(fqn);
		if (node == null) {
			node = new Node<K, V>();
			nodes.put(fqn, node);
		}
		return node;
	}

	public void addCacheListener(Object listener) {
		// Listener methods are taken from any object, unlike JBoss Cache, which rejects a listener
		// whose class lacks the CacheListener annotation.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(NodeModified.class)) {
				listeners.add(new Object[] { listener, method });
			}
		}
	}

	private void notifyModified(NodeModifiedEvent.ModificationType type, Map<K, V> data) {
		if (listeners.isEmpty()) {
			return;
		}
		// Listeners get a single event after the change, unlike JBoss Cache, which notifies them
		// both before and after it.
		NodeModifiedEvent event = new NodeModifiedEvent(type, data);
		for (Object[] listener : listeners) {
			try {
				((Method) listener[1]).invoke(listener[0], event);
			} catch (InvocationTargetException e) {
				throw new RuntimeException("Listener " + listener[0] + " failed", e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	private static class Node<K, V> implements NodeSPI<K, V> {

		private final Map<K, V> data = new HashMap<K, V>();

		public int dataSize() {
			return data.size();
		}
	}
}
