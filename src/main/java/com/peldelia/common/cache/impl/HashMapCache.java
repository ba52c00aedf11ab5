/*
 * An in-memory cache backed by a ConcurrentHashMap that can mirror its changes to other cluster
 * nodes. Each mutator first changes the local map. Then, if isSendMessage is true and a cluster
 * caller exists, it invokes the same public method on the peers by reflection with isSendMessage
 * set to false, so the replayed call does not send again. start registers the cache as a local
 * cluster target, starts the caller and seeds the map from the first peer that answers; stop
 * unregisters the cache. The reflected Method constants must match the public signatures, or class
 * initialization fails.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.cache.impl.cluster.IClusterCaller;
import com.peldelia.common.cache.impl.cluster.IClusterTarget;
import com.peldelia.common.cache.impl.cluster.LocalClusterTargetRegistry;
import com.peldelia.ext.common.cache.AbstractCache;
import com.peldelia.ext.system.cluster.Response;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于内存Map的缓存.
 * <p>
 * 有集群调用器时为集群缓存: 启动时注册为本地集群目标并取得其他节点的数据，每个需通知的变更在其他节点上以
 * 同名方法重放(isSendMessage为false)；INVALIDATION模式下放入数据时其他节点移除该数据.
 * </p>
 */
public class HashMapCache<K, V> extends AbstractCache<K, V> implements IClusterTarget {

	private static final long serialVersionUID = -4212961744508016337L;

	private static Logger log = TraceLoggerFactory.getLogger(HashMapCache.class);

	/**
	 * The parameter types must match the erased signatures, where K and V become Object; otherwise
	 * getMethod throws.
	 */
	private static final Method PUT_VALUE = getMethod("putValue", Object.class, Object.class, boolean.class);

	private static final Method PUT_MAP = getMethod("putMap", Map.class, boolean.class);

	private static final Method REMOVE_VALUE = getMethod("removeValue", Object.class, boolean.class);

	private static final Method REMOVE_ALL = getMethod("removeAll", boolean.class);

	private static final Method GET_CACHE_MAP = getMethod("getCacheMap");

	/**
	 * ConcurrentHashMap rejects null keys and values, so putting a null key or value, or getting a
	 * null key, throws NullPointerException.
	 */
	private final Map<K, V> cacheMap = new ConcurrentHashMap<K, V>();

	/** 集群调用器，null表示本地缓存 */
	private transient IClusterCaller remoteCaller;

	/** 放入数据时是否只使其他节点的数据失效 */
	private boolean invalidation;

	public HashMapCache(IClusterCaller remoteCaller, CacheProperty cacheConfig) {
		this.remoteCaller = remoteCaller;
		if (remoteCaller != null) {
			String cacheMode = CacheHelper.getCacheMode(cacheConfig);
			// Any mode starting with INVALIDATION, in any case, makes puts remove the key on peers
			// instead of copying the value there. Without a caller the flag stays false.
			invalidation = cacheMode != null && cacheMode.toUpperCase().startsWith("INVALIDATION");
		}
		super.init(cacheConfig);
	}

	private static Method getMethod(String name, Class<?>... types) {
		try {
			return HashMapCache.class.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			// Thrown from the static initializer, so a missing method stops the class from
			// initializing at all.
			throw new IllegalStateException(e);
		}
	}

	private List<Response> callRemote(Method method, Object... args) {
		return remoteCaller.callRemoteMethod(getClusterName(), getName(), method, args);
	}

	public String getClusterName() {
		return CacheHelper.getClusterName(getCacheConfig());
	}

	public String getName() {
		return getCacheName();
	}

	/**
	 * 缓存数据的副本，集群中新加入的节点由此取得数据.
	 */
	public Map<K, V> getCacheMap() {
		// A detached copy, so later local changes do not alter the snapshot handed to a joining
		// node.
		return new HashMap<K, V>(cacheMap);
	}

	@Override
	public V getValue(Object key) {
		return cacheMap.get(key);
	}

	@Override
	public void putValue(K key, V value, boolean isSendMessage) {
		cacheMap.put(key, value);
		if (isSendMessage && remoteCaller != null) {
			if (invalidation) {
				// Boolean.FALSE makes the peer apply the change only locally, so the change does
				// not bounce back around the cluster.
				callRemote(REMOVE_VALUE, key, Boolean.FALSE);
			} else {
				callRemote(PUT_VALUE, key, value, Boolean.FALSE);
			}
		}
	}

	@Override
	public void putMap(Map<K, V> dataMap, boolean isSendMessage) {
		if (dataMap == null) {
			return;
		}
		cacheMap.putAll(dataMap);
		if (isSendMessage && remoteCaller != null) {
			if (invalidation) {
				// Each key is removed with its own remote call, so a map of n keys costs n calls.
				for (K key : dataMap.keySet()) {
					callRemote(REMOVE_VALUE, key, Boolean.FALSE);
				}
			} else {
				// A copy is sent, so peers get the entries as they were at this point, independent
				// of the caller's map.
				callRemote(PUT_MAP, new HashMap<K, V>(dataMap), Boolean.FALSE);
			}
		}
	}

	@Override
	public V removeValue(Object key, boolean isSendMessage) {
		V value = cacheMap.remove(key);
		if (isSendMessage && remoteCaller != null) {
			callRemote(REMOVE_VALUE, key, Boolean.FALSE);
		}
		return value;
	}

	@Override
	public void removeAll(boolean isSendMessage) {
		cacheMap.clear();
		if (isSendMessage && remoteCaller != null) {
			callRemote(REMOVE_ALL, Boolean.FALSE);
		}
	}

	@Override
	public Set<K> getAllKey() {
		// A live read-only view: it shows later changes but cannot be used to remove entries.
		return Collections.unmodifiableSet(cacheMap.keySet());
	}

	@Override
	public List<V> getAllValues() {
		return new ArrayList<V>(cacheMap.values());
	}

	@Override
	public int dataSize() {
		return cacheMap.size();
	}

	/**
	 * 集群缓存: 注册为本地集群目标，启动集群调用器，并从其他节点取得已有数据.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void start() {
		if (remoteCaller == null) {
			return;
		}
		// Registration comes before the caller starts, so peer requests arriving once the channel
		// is up can find this cache.
		LocalClusterTargetRegistry.getInstance().register(this);
		remoteCaller.start();
		List<Response> responses = callRemote(GET_CACHE_MAP);
		if (responses != null) {
			for (Response response : responses) {
				if (response != null && response.getValue() instanceof Map) {
					// Only the first Map answer is merged. It overwrites any local entry with the
					// same key.
					cacheMap.putAll((Map<K, V>) response.getValue());
					log.debug("Cache {0} got {1} entries from the cluster.", new Object[] { getName(),
							String.valueOf(cacheMap.size()) });
					break;
				}
			}
		}
	}

	@Override
	public void stop() {
		if (remoteCaller != null) {
			LocalClusterTargetRegistry.getInstance().unRegister(this);
		}
	}
}
