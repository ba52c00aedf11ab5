/*
 * Keeps a single shared registry that maps cache names to their CacheProperty settings, stored in
 * a local cache built through CacheHelper with the HashMapCacheProvider. Settings arrive through a
 * config file path or a Configuration array, both of which build an AppCacheConfigHandler and
 * reload at once, or through a ready handler, which waits for an explicit loadConfig. Callers then
 * look up, add or remove entries by name, and updateConfigFile writes one entry back to the
 * handler's storage.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.common.cache.ICache;
import com.allavan.common.cache.mbean.AppCacheConfigHandler;
import com.allavan.common.cache.mbean.CacheConfigModel;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.cache.ExceptionConstant;

import java.util.Properties;

/**
 * 缓存配置解析类。
 */
public class CacheConfigParser {
	
	private static Logger log = TraceLoggerFactory.getLogger(CacheConfigParser.class);

	private static CacheConfigParser instance = null;
	
	/**
	 * 私有化构造函数
	 */
	private CacheConfigParser() {
		// Builds the backing store; any failure is logged and rethrown as CacheRuntimeException,
		// so the instance field stays null and the next getInstance call tries again.
		try {
			CacheProperty cacheConfig = CacheProperty.newLocalCacheProperty(CACHE_CONFIG_PARSER_CACHE_NAME);
			cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
			lm_CachePropertyCache = (ICache<String, CacheProperty>) CacheHelper.createCache(cacheConfig);				
		}catch (Exception e) {
			log.error("It occur error when [CacheConfigParser={0}] create!", new String[]{CACHE_CONFIG_PARSER_CACHE_NAME}, e);
			throw new CacheRuntimeException(ExceptionConstant.CACHE_13100007, new String[]{CACHE_CONFIG_PARSER_CACHE_NAME}, e);
		}
	}
	
	public static synchronized CacheConfigParser getInstance(){
		if(instance==null){
			instance = new CacheConfigParser();
		}
		return instance;
	}
	
	/**
	 * 缓存配置解析类自身的缓存名称
	 */
	private static final String CACHE_CONFIG_PARSER_CACHE_NAME = "__cache__config__parser__";
	
	protected ICache<String, CacheProperty> lm_CachePropertyCache;//实际缓存
	
    private AppCacheConfigHandler handler;
    
	public String[] getCacheNames(){
		return lm_CachePropertyCache.keySet().toArray(new String[0]);
	}
	
	/**
	 * Returns null when the name is not registered or its entry has no extra properties; otherwise
	 * it reads the named key from those properties.
	 */
	public String getCacheProperty(String as_CacheName, String as_PropertyName) {
		CacheProperty cacheMapProperty = lm_CachePropertyCache.get(as_CacheName);
		if(cacheMapProperty == null)
			return null;
		Properties prop = cacheMapProperty.getOtherProperties();
		if(prop == null){
			return null;
		}
		return prop.getProperty(as_PropertyName);
	}

	public CacheProperty getCacheProperty(String as_CacheName) {
		return lm_CachePropertyCache.get(as_CacheName);
	}
	
	public void putCacheProperty(String as_CacheName, CacheProperty cacheProperty) {
		lm_CachePropertyCache.put(as_CacheName, cacheProperty);
	}

	public CacheProperty removeCacheProperty(String as_CacheName) {
		return lm_CachePropertyCache.remove(as_CacheName);
	}
	
	public boolean containsCacheConfig(String as_CacheName) {
		return lm_CachePropertyCache.containsKey(as_CacheName);
	}

	public void unload() {
		lm_CachePropertyCache.clear();
	}

	public void unload(String cacheName) {
		lm_CachePropertyCache.remove(cacheName);
	}
	
	/**
	 * A null path is ignored, leaving the previous handler and entries in place.
	 */
	public void setCacheConfigFile(String cacheConfigFile){
		if(cacheConfigFile == null)
			return;
		Configuration[] cacheConfigs = new Configuration[1];
		cacheConfigs[0] = Configuration.initConfiguration(cacheConfigFile);
		this.handler = new AppCacheConfigHandler(cacheConfigs);
		this.loadConfig();
	}
	
	public void setCacheConfig(Configuration cacheConfigs[]){
		if(cacheConfigs==null)
			return;
		this.handler = new AppCacheConfigHandler(cacheConfigs);
		this.loadConfig();
	}
	
	/**
	 * Unlike the other two setters, this only swaps the handler, so entries stay as they were
	 * until loadConfig is called.
	 */
	public void setAppCacheConfigHandler(AppCacheConfigHandler cacheHandler){
		if(cacheHandler==null)
			return;
		this.handler = cacheHandler;
	}
	
	/**
	 * Without a handler nothing changes. The registry is cleared before doLoad, so names missing
	 * from the new model are dropped, but a failing doLoad leaves it empty.
	 */
	public void loadConfig(){
		if(this.handler!=null){
			this.lm_CachePropertyCache.clear();
			CacheConfigModel model = this.handler.doLoad();
			
			for(String cacheName : model.keySet()){
				lm_CachePropertyCache.put(cacheName, model.getCacheProperty(cacheName));
			}
		}
	}
	
	/**
	 * Updates the in-memory entry, then reloads the stored model, merges the property into it and
	 * saves it. The model is keyed by the property itself, not by as_CacheName. Without a handler,
	 * even the in-memory entry is left untouched.
	 */
	public void updateConfigFile(String as_CacheName, CacheProperty cacheProperties){
		if(this.handler!=null){
			this.lm_CachePropertyCache.put(as_CacheName, cacheProperties);
			CacheConfigModel model = this.handler.doLoad();
			model.putCacheProperty(cacheProperties);
			this.handler.doSave(model);
		}
	}	

}
