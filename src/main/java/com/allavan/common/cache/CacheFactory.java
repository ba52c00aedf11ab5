package com.allavan.common.cache;

import com.allavan.common.distributedcache.DisCacheConfig;
import com.allavan.foundation.eoscommon.ConfigurationUtil;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.cache.impl.CacheHelper;
import com.peldelia.common.cache.impl.FactoryCacheLoader;
import com.peldelia.common.cache.impl.HashMapCacheProvider;
import com.peldelia.common.cache.impl.JBossCache;
import com.peldelia.common.cache.impl.cluster.JGroupsService;
import com.peldelia.common.cache.impl.cluster.mbeannotify.MBeanClusterService;
import com.peldelia.ext.common.cache.AbstractCache;
import com.peldelia.ext.common.cache.ExceptionConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>
 * 名称： com.allavan.common.cache.CacheFactory.java
 * </p>
 * <p>
 * 功能描述：Cache工厂类
 * </p>
 * <p>
 * 所有实现接口：无.<br>
 * 使用的现有类：com.allavan.runtime.core.ApplicationContext;<br>
 * 使用的现有方法：无<br>
 * 使用的现有属性：无<br>
 * 访问的外部服务：无<br>
 * </p>
 * <p>
 * 方法摘要：
 * </p>
 * <p>
 * public static synchronized CacheFactory getInstance();
 * </p>
 * <p>
 * private void init() <br>
 * public ICache createCache(cacheConfig); <br>
 * public ICache findCache(cacheName); <br>
 * public synchronized void destroyCache(String cacheName) <br>
 * public synchronized void destroyCache()<br>
 * public boolean exists(String cacheName) <br>
 * </p>
 * <p>
 * 修订描述：单态模式实现.
 * </p>
 */
public class CacheFactory {

    private static Logger log = TraceLoggerFactory
            .getLogger(CacheFactory.class);

    /*---------------------------------------------------------------------------
     |  Constant
     *---------------------------------------------------------------------------*/

    /**
     * 缺省创建CacheFactory采用的cacheKey.
     */
    private static String DEFAULT_FACTORY_CACHE_NAME = "__CACHE__FACTORY";

    /*---------------------------------------------------------------------------
     |  Variable
     *---------------------------------------------------------------------------*/
    /**
     * CacheFactory 实例的引用
     */
    private static CacheFactory instance = null;

    /**
     * 在内部存储CacheKey与实际Cache之间的映射关系.
     */
    private AbstractCache<String, ICache<?, ?>> lm_Caches = null;

    /**
     * 是否配置了分布式缓存(DistributeCache/Redis/Url).
     */
    private boolean disCacheIsOpen = false;

    /*---------------------------------------------------------------------------
     |  Method
     *---------------------------------------------------------------------------*/

    /**
     * 构造器.
     * <p>
     * 功能描述：受保护构造器，外部通过getInstance获取实例.
     * </p>
     * <p>
     * 参数描述：无.
     * </p>
     * <p>
     * 返回值描述：无.
     * </p>
     * <p>
     * 异常描述：初始化失败时抛出异常.
     * </p>
     */
    protected CacheFactory() throws Exception {
        init();
    }

    /**
     * 存储单态模式的CacheFactory,对于该类,保证JVM内只有一个该类型的实例.
     * 
     * @return 单态模式的 CacheFactory，创建失败时返回null
     */
    public static synchronized CacheFactory getInstance() {
        // Construction happens inside the synchronized accessor, so at most one factory is built
        // at a time.
        if (instance == null) {
            try {
                instance = new CacheFactory();
            } catch (Exception e) {
                // A failed construction is swallowed, so callers must null-check the result; the
                // next call retries construction.
                instance = null;
            }
        }
        return instance;
    }

    /**
     * 初始化.
     * <p>
     * 功能描述：初始化缓存，创建缺省缓存对象.
     * </p>
     * <p>
     * 参数描述：无.
     * </p>
     * <p>
     * 返回值描述：无.
     * </p>
     * <p>
     * 异常描述：创建缺省缓存失败时抛出异常.
     * </p>
     */
    @SuppressWarnings("unchecked")
    private void init() throws Exception {
        try {
            // The registry of named caches is itself a local cache using the hash-map provider and
            // factory loader.
            CacheProperty cacheConfig = CacheProperty.newLocalCacheProperty(DEFAULT_FACTORY_CACHE_NAME);
            cacheConfig.setCacheLoader(FactoryCacheLoader.class.getName());
            cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
            lm_Caches = (AbstractCache<String, ICache<?, ?>>) CacheHelper.createCache(cacheConfig);
        } catch (Exception e) {
            log.error("It occur error when [CacheFactory={0}] create!",
                    new String[] { DEFAULT_FACTORY_CACHE_NAME }, e);
            // This runs while lm_Caches may be null, and destroyCache returns early when instance
            // is still null, which it is during the first construction.
            this.destroyCache();
            // 出错销毁采用缺省配置创建的Cache对象
            throw e;
        }

        /* 如果是内嵌式服务器，则创建管理服务器信息的Cache */
        manageServerCache();

        disCacheIsOpen = StringUtil.isNotNullAndBlank(ConfigurationUtil.getUserConfigMultiValue(
                new String[] { DisCacheConfig.MODULE, DisCacheConfig.GROUP, DisCacheConfig.URL }).getString(DisCacheConfig.URL));
    }

    /**
     * 是否配置了分布式缓存.
     */
    public boolean isDisCacheIsOpen() {
        return disCacheIsOpen;
    }

    
    /**
     * Failures here are only logged, so an embedded server still gets a working factory without
     * the server-list cache.
     */
    @SuppressWarnings("unchecked")
	private void manageServerCache() {
    	try {
        	if (ServerContext.getInstance().isEmbedded()) {
        		String cacheName = "EMBEDDED_MANAGE_SERVER_CACHE";
        		CacheProperty cacheConfig = CacheProperty.newLocalCacheProperty(cacheName);
        		Properties otherProp = new Properties();
        		otherProp.setProperty("CacheMode", "REPL_SYNC");
        		otherProp.setProperty("bind_addr", ServerContext.getInstance().getLocalIP());
        		cacheConfig.setOtherProperties(otherProp);
        		ICache cache = CacheHelper.createCache(cacheConfig);
        		// The list read back from the replicated cache has this server appended each time
        		// the factory initialises; duplicate entries are not removed.
        		List<Map<String, String>> serverList = (List<Map<String, String>>) cache.get("SERVER_LIST");
        		if (serverList == null) {
        			serverList = new ArrayList<Map<String, String>>();
        		}
        		Map<String, String> serverMap = new HashMap<String, String>();
        		serverMap.put("ip", ServerContext.getInstance().getLocalIP());
        		serverMap.put("port", ServerContext.getInstance().getAdminPort() + "");
        		serverMap.put("appName", ApplicationContext.getInstance().getAppName());
        		serverList.add(serverMap);
        		cache.put("SERVER_LIST", serverList);
        		// The server cache is registered under its name, so destroyCache() later clears
        		// and stops it with the others.
        		lm_Caches.put(cacheName, cache);
        	}
        } catch(Throwable t) {
        	log.warn("creat cache[{0}] error!", new Object[] {"EMBEDDED_MANAGE_SERVER_CACHE"}, t);
        }
    }
    
    /**
     * 依据配置创建一个并返回一个Cache对象.
     * 
     * <p>
     * 功能描述：
     * CacheFactory 根据不同的缓存名来创建不同的缓存对象， 并将其加入缓存管理器中.<br>
     * </p>
     * 
     * <p>
     * 参数描述：
     * cacheConfig 缓存对应的配置信息.
     * </p>
     * 
     * <p>
     * 返回值描述：创建的缓存对象.
     * </p>
     * 
     * <p>
     * 异常描述：
     * <li>CacheRuntimeException cacheKey已经存在了.</li>
     * </p>
     * 
     * @param cacheConfig
     *            缓存对应的配置信息
     * @throws CacheRuntimeException 缓存相关运行时异常
     * @return 创建的缓存对象
     */
    public ICache<?, ?> createCache(CacheProperty cacheConfig) throws CacheRuntimeException {
        return createCache(cacheConfig, false);
    }

    /**
     * 依据配置创建并返回一个Cache对象.
     * 
     * <p>
     * 功能描述：
     * CacheFactory 根据不同的缓存名来创建不同的缓存对象， 并将其加入缓存管理器中.<br>
     * </p>
     * 
     * <p>
     * 参数描述：
     * cacheConfig 缓存对应的配置信息.
     * </p>
     * 
     * <p>
     * 返回值描述：创建的缓存对象.
     * </p>
     * 
     * <p>
     * 异常描述：
     * <li>CacheRuntimeException cacheKey已经存在了.</li>
     * </p>
     * 
     * @param cacheConfig   缓存对应的配置信息
     * @param persistentFlag 是否需要持久化记忆该配置信息
     * @throws CacheRuntimeException 缓存相关运行时异常
     * @return 创建的缓存对象
     */
    public synchronized ICache<?, ?> createCache(CacheProperty cacheConfig, boolean persistentFlag) throws CacheRuntimeException {
        String cacheName = cacheConfig.getCacheName();
        // A duplicate name is rejected before creation, so an existing cache is never replaced;
        // callers must destroy it first.
        if (exists(cacheName)) {
            log.warn("[cache={0}] is already existed!", new String[] { cacheName });
            throw new CacheRuntimeException(ExceptionConstant.CACHE_13100050,
                    new String[] { cacheName });
        }
        
        ICache<?, ?> iCache = CacheHelper.createCache(cacheConfig);
        lm_Caches.put(cacheName, iCache);

        /* 如果是持久保存配置文件 */
        if (persistentFlag) {
            // The configuration is written only after the cache is created and registered, so a
            // write failure here leaves the cache registered.
            CacheHelper.updateConfigFile(cacheName, cacheConfig);
        }
        return iCache;
    }

    /**
     * 返回已经创建好的缓存对象.
     * <p>
     * 功能描述：返回已经创建好的缓存对象.
     * </p>
     * <p>
     * 参数描述：
     * <li>cacheName 缓存对象名</li>
     * </p>
     * <p>
     * 返回值描述：缓存对象实例
     * </p>
     * <p>
     * 异常描述：无.
     * </p>
     * 
     * @param cacheName
     *            不能为null
     * @return cacheName 对应的缓存对象，如果不存在，则返回null
     */
    public ICache<?, ?> findCache(String cacheName) {
        return lm_Caches.get(cacheName);
    }
    
    /**
     * 按缓存名destory已经创建好的缓存对象.
     * <p>
     * 功能描述：按缓存名destory已经创建好的缓存对象.
     * </p>
     * <p>
     * 参数描述：
     * <li>cacheName 缓存名</li>
     * </p>
     * <p>
     * 返回值描述：无.
     * </p>
     * 
     * @param cacheName 缓存名，不能为null.
     */
    public synchronized void destroyCache(String cacheName) {
        if (exists(cacheName)) {
            destroyExistedCache(cacheName);
        }
    }

    /**
     * 以存在的缓存销毁掉,并移除出缓存管理器
     * 
     * @param cacheName
     */
    private void destroyExistedCache(String cacheName) {
        ICache<?, ?> cache = this.findCache(cacheName);
        // AbstractCache entries are cleared with removeAll(false), which per the comment keeps
        // persisted files; other caches fall back to clear().
        if (AbstractCache.class.isAssignableFrom(cache.getClass())) {
            // 移除缓存中的元素，但是当CacheMap持久化日,保持不不删除缓存的持久化文件
            ((AbstractCache<?, ?>) cache).removeAll(false);
        } else {
            cache.clear();
        }
        if (cache instanceof AbstractCache){
            ((AbstractCache<?, ?>) cache).stop();
        }
        // Removal from the registry comes last, so a name stays visible through exists() until its
        // cache has been emptied and stopped.
        lm_Caches.remove(cacheName);
    }

    /**
     * 销毁所有的缓存对象.
     * <p>
     * 功能描述：销毁所有的缓存对象.
     * </p>
     * <p>
     * 参数描述：无.
     * </p>
     * <p>
     * 返回值描述：无.
     * </p>
     * <p>
     * 异常描述：无.
     * </p>
     */
    public synchronized void destroyCache() {
        if (instance == null) {
        	// 只能销毁一次
            return;
        }
        // Clearing the singleton first makes getInstance build a new factory rather than return
        // this one while it is torn down.
        instance = null; // 优先设置，不允许任何对象得到该实例，以免出现异常情况.
        if (lm_Caches == null){
            // 已经被销毁完毕了
        	return;
        }
        // Keys are copied to an array because destroyExistedCache removes entries from the map
        // being iterated.
        String[] keys = lm_Caches.keySet().toArray(new String[0]);
        for (String cacheName : keys) {
        	destroyExistedCache(cacheName);
        }
        
        if (lm_Caches instanceof JBossCache){
        	((JBossCache) lm_Caches).stop();
        }
        
        //关闭通讯通道
        JGroupsService.destroy();
        MBeanClusterService.destroyAll();
        
        // After this the instance is unusable: findCache, exists and keySet would dereference
        // null.
        lm_Caches = null;
    }

    /**
     * 判断某个CacheKey是否存在.
     * <p>
     * 功能描述：判断某个CacheKey是否存在.
     * </p>
     * <p>
     * 参数描述：
     * <li>cacheName - String</li>
     * </p>
     * <p>
     * 返回值描述：boolean
     * </p>
     * <p>
     * 异常描述：无.
     * </p>
     */
    public boolean exists(String cacheName) {
        // Fails with a NullPointerException once the factory has been destroyed, since lm_Caches
        // is then null.
        return lm_Caches.containsKey(cacheName);
    }
    
    /**
     * 得到全部的缓存的名称.
     * <p>
     * 参数描述：无.
     * </p>
     * <p>
     * 返回值描述：缓存名称的只读集合.
     * </p>
     * <p>
     * 异常描述：无.
     * </p>
     */
    public Set<String> keySet(){
        // The view is read-only but live, so it reflects later creations and removals.
        return Collections.unmodifiableSet(lm_Caches.keySet());
    }
}
