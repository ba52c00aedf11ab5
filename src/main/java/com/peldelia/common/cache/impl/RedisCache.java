package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.distributedcache.DisCacheOperationFactory;
import com.allavan.common.distributedcache.IDistributedCacheOperation;
import com.allavan.runtime.core.ApplicationContext;
import com.peldelia.ext.common.cache.AbstractCache;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache backed by a distributed operation object whose namespace is "EOS:" followed by the cache
 * name. Every entry lives in the remote store, so all instances with the same cache name share
 * data.
 */
public class RedisCache<K, V> extends AbstractCache<K, V> {
    private static final long serialVersionUID = -8753806578990963505L;

    /**
     * Transient, so after deserialization this is null and getCacheOperation() builds a new
     * operation for the same namespace once.
     */
    private transient IDistributedCacheOperation cacheOperation = null;

    private String cacheName;

    public RedisCache(CacheProperty cacheProperties) {
        this.cacheName = cacheProperties.getCacheName();
        if (cacheOperation == null) {
            cacheOperation = DisCacheOperationFactory.createDisCacheOperation("EOS:" + cacheName);
        }
        super.init(cacheProperties);
    }

    /**
     * Returns the field when set. Otherwise it creates a fresh operation and stores it, so stop
     * closes the one in use.
     */
    private IDistributedCacheOperation getCacheOperation() {
        if (cacheOperation == null) {
            return cacheOperation = DisCacheOperationFactory.createDisCacheOperation("EOS:" + cacheName);
        } else {
            return cacheOperation;
        }
    }

    public String getCacheType() {
        return this.getClass().getName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public V getValue(Object key) {
        // A null key reads as a miss instead of reaching the operation, which rejects null keys
        // with IllegalArgumentException.
        if (key == null) {
            return null;
        }
        return (V) getCacheOperation().get(key);
    }

    /** Asks the store, as get does: keySet() gives base-type keys back as strings. */
    @Override
    public boolean containsKey(Object key) {
        return key != null && getCacheOperation().containsKey(key);
    }

    @Override
    public void putValue(K key, V value, boolean isSendMessage) {
        // Returns early only when both key and value are null. A null in just one of them still
        // reaches put(), which throws IllegalArgumentException.
        if (key == null && value == null) {
            return;
        }
        getCacheOperation().put(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void putMap(Map<K, V> dataMap, boolean isSendMessage) {
        // An empty map is skipped. A null map fails here with NullPointerException.
        if (dataMap.isEmpty()) {
            return;
        }
        getCacheOperation().putMap((Map) dataMap);
    }

    @Override
    public V removeValue(Object key, boolean isSendMessage) {
        // A null key removes nothing and returns null.
        if (key != null) {
            return (V) getCacheOperation().del(key);
        }
        return null;
    }

    @Override
    public void removeAll(boolean isSendMessage) {
        // The entries are shared by every runtime: removeAll(false), the local clear on destroy,
        // leaves them.
        if (isSendMessage) {
            getCacheOperation().clean();
        }
    }

    @Override
    public Set<K> getAllKey() {
        return (Set<K>) getCacheOperation().keySet();
    }

    @Override
    public List<V> getAllValues() {
        return (List<V>) getCacheOperation().getAllValue();
    }

    @Override
    public int dataSize() {
        return getCacheOperation().size();
    }

    @Override
    protected void start() {

    }

    /**
     * Synchronized on the cache so concurrent stops do not close the operation at the same time.
     */
    public void stop() {
        synchronized (this) {
            getCacheOperation().close();
            System.out.println(
                    "Application " + ApplicationContext.getInstance().getAppName() + "'s RedisCache " + getCacheName() + " stopped.");
        }
    }

}
