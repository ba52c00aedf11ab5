/*
 * Layers a loader over a cache whose storage is left to subclasses. init builds the loader named
 * in the configuration, starts the storage, then preloads the loader's data. Reads fall back to
 * the loader on a miss, while put and remove write to both. Loaded entries are stored with
 * isSendMessage false; put, remove and clear pass true.
 */
package com.peldelia.ext.common.cache;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.common.cache.ICache;
import com.allavan.common.cache.ICacheLoader;
import com.allavan.system.utility.ClassUtil;
import com.allavan.system.utility.StringUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 缓存的基类.
 * <p>
 * 数据的存取由子类实现(getValue/putValue/...)；本类在其上加入缓存加载器：启动时预加载，
 * 缓存中找不到时从加载器加载，放入和移除时同步到加载器。isSendMessage表示变更是否通知集群中的其他节点.
 * </p>
 */
public abstract class AbstractCache<K, V> implements ICache<K, V>, Serializable {

	private static final long serialVersionUID = 2119526001396478652L;

	/** 缓存配置 */
	private CacheProperty cacheConfig;

	/** 缓存加载器，没有配置时为null */
	private transient ICacheLoader<K, V> cacheLoader;

	/** 数据变更监听器 */
	protected transient CacheDataModificationListener<K, V> modifyListener;

	/**
	 * 初始化缓存: 创建加载器，启动缓存，预加载数据.
	 * 
	 * @param cacheConfig 缓存配置
	 */
	@SuppressWarnings("unchecked")
	protected void init(CacheProperty cacheConfig) {
		this.cacheConfig = cacheConfig;
		String loaderClassName = cacheConfig.getCacheLoader();
		if (StringUtil.isNotNullAndBlank(loaderClassName)) {
			try {
				// The loader is built by reflection through its no-argument constructor. Any
				// failure, including a class that is not an ICacheLoader, becomes a
				// CacheRuntimeException with code 13100060, the cache name and the class name.
				cacheLoader = (ICacheLoader<K, V>) ClassUtil.getClass(null, loaderClassName.trim()).newInstance();
			} catch (Exception e) {
				throw new CacheRuntimeException(ExceptionConstant.CACHE_13100060, new Object[] {
						cacheConfig.getCacheName(), loaderClassName }, e);
			}
			cacheLoader.setCache(this);
		}
		// Storage is started before the preloaded data is put into it.
		start();
		if (cacheLoader != null) {
			Map<K, V> data = cacheLoader.preLoad();
			// A null preload result puts nothing.
			if (data != null) {
				putMap(data, false);
			}
		}
	}

	public String getCacheName() {
		return cacheConfig == null ? null : cacheConfig.getCacheName();
	}

	public CacheProperty getCacheConfig() {
		return cacheConfig;
	}

	@SuppressWarnings("unchecked")
	public V get(Object key) {
		// A null from getValue counts as a miss, so the loader is asked. A non-null loaded value
		// is cached without cluster notice; a null one is returned uncached.
		V value = getValue(key);
		if (value == null && cacheLoader != null) {
			value = cacheLoader.get(key);
			if (value != null) {
				putValue((K) key, value, false);
			}
		}
		return value;
	}

	public void put(K key, V value) {
		// The entry is stored and announced to the cluster before being written through to the
		// loader.
		putValue(key, value, true);
		if (cacheLoader != null) {
			cacheLoader.put(key, value);
		}
	}

	public V remove(Object key) {
		V value = removeValue(key, true);
		if (cacheLoader != null) {
			cacheLoader.remove(key);
		}
		return value;
	}

	public void clear() {
		// Only the cache is cleared; unlike put and remove, the loader is not told.
		removeAll(true);
	}

	public boolean containsKey(Object key) {
		// Checked against the full key set, so the loader is never consulted.
		return getAllKey().contains(key);
	}

	public Set<K> keySet() {
		return getAllKey();
	}

	public int size() {
		return dataSize();
	}

	public boolean isEmpty() {
		return dataSize() == 0;
	}

	/** 取缓存中的数据，不经过加载器. */
	public abstract V getValue(Object key);

	/** 放入数据，isSendMessage为true时通知集群. */
	public abstract void putValue(K key, V value, boolean isSendMessage);

	/** 放入一批数据，isSendMessage为true时通知集群. */
	public abstract void putMap(Map<K, V> dataMap, boolean isSendMessage);

	/** 移除数据，isSendMessage为true时通知集群. */
	public abstract V removeValue(Object key, boolean isSendMessage);

	/** 清空数据，isSendMessage为true时通知集群. */
	public abstract void removeAll(boolean isSendMessage);

	/** 缓存中所有的Key，只读. */
	public abstract Set<K> getAllKey();

	/** 缓存中所有的值. */
	public abstract List<V> getAllValues();

	/** 缓存中数据的个数. */
	public abstract int dataSize();

	/** 启动缓存，在预加载之前调用. */
	protected abstract void start();

	/** 停止缓存. */
	public abstract void stop();
}
