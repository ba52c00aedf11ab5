/* Stand-in for the business-logic cache loader of the component engine (loads entries through the configured load-one/load-all business logic): that engine is not part of this code. This plain loader keeps what the cache hands it and loads it back. */
package com.peldelia.ext.engine.component.cache;

import com.allavan.common.cache.ICache;
import com.allavan.common.cache.ICacheLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizLogicCacheLoader implements ICacheLoader<Object, Object> {

	private final Map<Object, Object> store = new ConcurrentHashMap<Object, Object>();

	public void setCache(ICache<Object, Object> cache) {
	}

	public Map<Object, Object> preLoad() {
		return new HashMap<Object, Object>(store);
	}

	public Object get(Object key) {
		return key == null ? null : store.get(key);
	}

	public void put(Object key, Object value) {
		if (key != null && value != null) {
			store.put(key, value);
		}
	}

	public Object remove(Object key) {
		return key == null ? null : store.remove(key);
	}
}
