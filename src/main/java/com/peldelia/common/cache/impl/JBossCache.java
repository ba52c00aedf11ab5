/*
 * Adapts a JBoss Cache CacheSPI to AbstractCache, storing every entry as a key/value attribute of
 * the single node "/default". When isSendMessage is false, writes, removals and clears turn on the
 * invocation's cache-mode-local option so the change stays on this node. They restore the earlier
 * option value in a finally block. getValue and putMap only log failures; putValue, removeValue,
 * removeAll and getAllKey log them and rethrow as CacheRuntimeException. start registers a
 * modification-listener wrapper if one is set, then starts the underlying cache; stop stops it and
 * clears the started flag.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.cache.AbstractCache;
import com.peldelia.ext.common.cache.ExceptionConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.cache.CacheSPI;
import org.jboss.cache.Fqn;
import org.jboss.cache.NodeSPI;
import org.jboss.cache.config.Option;

/**
 * 表示一个JBossCache实例
 * @param <K>
 * @param <V>
 */
public class JBossCache<K, V> extends AbstractCache<K, V> {

	private static Logger log = TraceLoggerFactory.getLogger(com.peldelia.common.cache.impl.JBossCache.class);// NOSONAR

	/** Corresponding serial version UID */
	private static final long serialVersionUID = -2522070381090454745L;

	private static final String DEFAULT_NODE_STR = "default";

	/**
	 * Every operation addresses this one node, so the cache's keys are attribute keys of it rather
	 * than child nodes.
	 */
	private static final Fqn DEFAULT_NODE_FQN = Fqn.fromString("/" + DEFAULT_NODE_STR);// NOSONAR

	/** JBossCache缓存实例的实现类 */
	private CacheSPI<K, V> _cache = null;

	/**
	 * Set only after the underlying cache has started and cleared after it stops; start and stop
	 * do nothing when the flag already has their target state.
	 */
	protected boolean isStarted = false;

	/**
	 * 构造JbossCache缓存
	 * @param jbossCache
	 * @param cacheProperty
	 */
	public JBossCache(CacheSPI<K, V> jbossCache, CacheProperty cacheProperty) {
		this._cache = jbossCache;
		super.init(cacheProperty);
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public V getValue(Object key) {
		V value = null;
		try {
			// Returns null both for an absent key and for a failed lookup; failures are logged
			// only at warn level.
			value = (V) ((CacheSPI) this._cache).get(DEFAULT_NODE_FQN, key);
		} catch (Exception ignore) {// NOSONAR
			log.warn("JbossCache[name={0}] get[key={1}] error.", new Object[] { getCacheName(), key }, ignore);// NOSONAR
		}
		return value;
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void putValue(K key, V value, boolean isSendMessage) throws CacheRuntimeException {
		try {
			// The override options belong to the current invocation context. Saving the old local
			// flag and restoring it in finally keeps later calls on the same context from staying
			// in local mode.
			Option option = this._cache.getInvocationContext().getOptionOverrides();
			// 把option先记下来，等执行完成后再配置为原来的
			boolean isCacheLocal = option.isCacheModeLocal();
			try {
				if (!isSendMessage) {
					// 如果不同步到集群节点中，则设置为local模式
					option.setCacheModeLocal(true);// NOSONAR
				}
				// With the local flag on, this put is applied only to this node's copy and is not
				// replicated.
				this._cache.put(DEFAULT_NODE_FQN, key, value);
			} finally {
				// 恢复option为原来的
				option.setCacheModeLocal(isCacheLocal);
			}
		} catch (Exception e) {
			log.error("JbossCache[name={0}] put[key={1},value={2}] error.", new Object[] { getCacheName(), key, value },
					e);// NOSONAR
			throw new CacheRuntimeException(ExceptionConstant.CACHE_13100080, new Object[] { getCacheName(), key, value },
					e);// NOSONAR
		}
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void putMap(Map<K, V> dataMap, boolean isSendMessage) {
		// A null map is ignored. Unlike putValue, any failure here is only logged and never
		// thrown.
		if (dataMap != null) {
			try {
				Option option = this._cache.getInvocationContext().getOptionOverrides();
				// 把option先记下来，等执行完成后再配置为原来的
				boolean isCacheLocal = option.isCacheModeLocal();
				try {
					if (!isSendMessage) {
						// 如果不同步到集群节点中，则设置为local模式
						option.setCacheModeLocal(true);// NOSONAR
					}
					this._cache.put(DEFAULT_NODE_FQN, dataMap);
				} finally {
					// 恢复option为原来的
					option.setCacheModeLocal(isCacheLocal);// NOSONAR
				}
			} catch (Exception ignore) {// NOSONAR
				log.warn("JbossCache[name={0}] preLoad error.", new Object[] { getCacheName() }, ignore);// NOSONAR
			}
		}
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public V removeValue(Object key, boolean isSendMessage) throws CacheRuntimeException {
		V obj = null;
		try {

			Option option = this._cache.getInvocationContext().getOptionOverrides();
			// 把option先记下来，等执行完成后再配置为原来的
			boolean isCacheLocal = option.isCacheModeLocal();
			try {
				if (!isSendMessage) {
					// 如果不同步到集群节点中，则设置为local模式
					option.setCacheModeLocal(true);// NOSONAR
				}
				// Yields the previous value for the key, or null if none was stored.
				obj = (V) ((CacheSPI) this._cache).remove(DEFAULT_NODE_FQN, key);// NOSONAR
			} finally {
				// 恢复option为原来的
				option.setCacheModeLocal(isCacheLocal);// NOSONAR
			}
		} catch (Exception e) {
			log.error("JbossCache[name={0}] remove[key={1}] error.", new Object[] { getCacheName(), key }, e);// NOSONAR
			throw new CacheRuntimeException(ExceptionConstant.CACHE_13100081, new Object[] { getCacheName(), key }, e);// NOSONAR
		}
		return obj;
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void removeAll(boolean isSendMessage) {
		try {
			Option option = this._cache.getInvocationContext().getOptionOverrides();
			// 把option先记下来，等执行完成后再配置为原来的
			boolean isCacheLocal = option.isCacheModeLocal();
			try {
				if (!isSendMessage) {
					// 如果不同步到集群节点中，则设置为local模式
					option.setCacheModeLocal(true);// NOSONAR
				}
				// clearData drops the node's attributes, which removes all entries.
				this._cache.clearData(DEFAULT_NODE_FQN);
			} finally {
				// 恢复option为原来的
				option.setCacheModeLocal(isCacheLocal);// NOSONAR
			}
		} catch (Exception e) {
			log.error("JbossCache[name={0}] clear error.", new Object[] { getCacheName() }, e);// NOSONAR
			throw new CacheRuntimeException(ExceptionConstant.CACHE_13100081, new Object[] { getCacheName() }, e);// NOSONAR
		}
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public Set<K> getAllKey() {
		try {
			Set<K> keys = this._cache.getKeys(DEFAULT_NODE_FQN);
			// A missing node gives an empty set; the result is always a read-only view.
			if (keys == null) {
				keys = Collections.emptySet();
			}
			return Collections.unmodifiableSet(keys);
		} catch (Exception e) {
			log.error("JbossCache[name={0}] keySet error.", new Object[] { getCacheName() }, e);// NOSONAR
			throw new CacheRuntimeException(ExceptionConstant.CACHE_13100081, new Object[] { getCacheName() }, e);// NOSONAR
		}
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public List<V> getAllValues() {
		// There is no try/catch here, so cache failures propagate unwrapped and unlogged. A
		// missing node returns a new mutable empty list, while the normal path returns an
		// unmodifiable one.
		Set<K> allKeys = this._cache.getKeys(DEFAULT_NODE_FQN);
		//减少一次调用，不走getValue(Object key)
		if (allKeys == null) {
			return new ArrayList<V>(1);
		}
		List<V> values = new ArrayList<V>();
		for (K key : allKeys) {
			values.add(this._cache.get(DEFAULT_NODE_FQN, key));
		}
		return Collections.unmodifiableList(values);
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public int dataSize() {
		// The skip-cache-status-check option is forced on so the size can be read without the
		// cache's status check, and the caller's earlier setting is restored in finally.
		Option option = this._cache.getInvocationContext().getOptionOverrides();
		// 获取一级节点，所有缓存的数据都会保存在一级节点下面。
		boolean skipCheck = option.isSkipCacheStatusCheck();
		try {
			option.setSkipCacheStatusCheck(true);
			NodeSPI<K, V> rootNode = _cache.getNode(DEFAULT_NODE_FQN);
			if (rootNode == null) {
				// No "/default" node yet means nothing has been stored, so the size is 0.
				return 0;
			}
			return rootNode.dataSize();
		} finally {
			option.setSkipCacheStatusCheck(skipCheck);
		}
	}

	public String getCacheType() {
		// Reports the CacheSPI interface name, not this class's name.
		return CacheSPI.class.getName();
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void start() {
		if (!isStarted) {
			try {
				synchronized (this) {// NOSONAR
					// The wrapper is added before the cache starts, and only when the base class
					// holds a modification listener.
					if (modifyListener != null) {
						this._cache.addCacheListener(new JBossCacheDataModifyListener<K, V>(modifyListener));
					}
					this._cache.start();
					// Reached only if start() returned normally; after an exception the flag stays
					// false, so a later start call tries again.
					isStarted = true;
				}
				System.out.println("Application " + ApplicationContext.getInstance().getAppName() + "'s jbossCache "
						+ getCacheName() + " started.");// NOSONAR
			} catch (Exception e) {// NOSONAR
				log.error("JbossCache[name={0}] start error, CacheConfig is [{1}].", new Object[] { getCacheName(),
						_cache.getConfiguration() }, e);// NOSONAR
				throw new CacheRuntimeException(ExceptionConstant.CACHE_13100120, e);// NOSONAR
			}
		}
	}

	/**
	 * @{inheritDoc
	 */
	@Override
	public void stop() {
		if (isStarted) {
			synchronized (this) {// NOSONAR
				// The underlying cache is stopped inside the lock before the flag is cleared.
				_cache.stop();
				isStarted = false;
				System.out.println("Application " + ApplicationContext.getInstance().getAppName() + "'s jbossCache "
						+ getCacheName() + " stopped.");// NOSONAR
			}
		}
	}

	/**
	 * Gives direct access to the underlying cache; calls through it bypass the local-mode handling
	 * and error wrapping above.
	 */
	public CacheSPI<K, V> getJBossCache() {
		return this._cache;
	}
}
