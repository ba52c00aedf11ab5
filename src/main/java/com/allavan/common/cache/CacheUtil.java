/*
 * Static helpers that build the settings for three kinds of user cache (loaded through business
 * logic, named SQL, or a data entity), register them with the CacheFactory singleton, and look up,
 * destroy or read caches by name. Each create method fills a property object in a fixed order: not
 * a system cache, the cluster settings, the provider class name, the isolation level, the loader
 * fields and the loader class name. It calls createCache only after that. The shortest overloads
 * fix notify type 2 and isolation "none", and may switch to the Redis provider. The longer
 * overloads choose the provider from the isolation level. If creation throws, the named cache is
 * destroyed unless the error code is CACHE_13100050, and the exception is rethrown.
 */
package com.allavan.common.cache;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.cache.impl.CacheHelper;
import com.peldelia.common.cache.impl.HashMapCacheProvider;
import com.peldelia.common.cache.impl.JBossCacheProvider;
import com.peldelia.common.cache.impl.RedisCacheProvider;
import com.peldelia.ext.common.cache.AbstractCache;
import com.peldelia.ext.common.cache.BizLogicCacheProperty;
import com.peldelia.ext.common.cache.DataEntityCacheProperty;
import com.peldelia.ext.common.cache.ExceptionConstant;
import com.peldelia.ext.common.cache.NamingSqlCacheProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 缓存工具类
 */
public class CacheUtil<K, V> {
    /**
     * Shared by every create method to log cluster setup failures, which are caught and not passed
     * to the caller.
     */
    private static Logger log = TraceLoggerFactory.getLogger(CacheUtil.class);
    /**
     * Loader classes are given to setCacheLoader as fully qualified name strings, one per cache
     * kind, rather than as class references.
     */
    private static String bizLogicCacheLoaderClassName = "com.peldelia.ext.engine.component.cache.BizLogicCacheLoader";
    private static String namingSqlCacheLoaderClassName = "com.peldelia.ext.das.sql.cache.NamingSqlCacheLoader";
	private static String dataEntityCacheLoaderClassName = "com.peldelia.ext.das.entity.cache.DataEntityCacheLoader";
	
    /**
     * 创建业务组件缓存
     * @param cacheName
     * @param isClustered
     * @param clusterName
     * @param loadAllBizFqn
     * @param loadOneBizFqn
     * @param dataType
     * @param primaryKeyNames
     * @return
     */
    public static ICache<?, ?> createBizLogicCache(String cacheName,
        boolean isClustered,
        String clusterName, 
        String loadAllBizFqn,
        String loadOneBizFqn,
        String dataType,
        String primaryKeyNames
        )
    {
        // Short overload: the provider starts as HashMapCacheProvider and is replaced by Redis
        // only inside the clustered branch, so a non-clustered cache always keeps the HashMap
        // provider.
        BizLogicCacheProperty cacheConfig = new BizLogicCacheProperty(cacheName);
          
        //非系统级缓存
        cacheConfig.setSystemCache(false);
        cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
        if (isClustered) {
            try {
				// Any exception from the mode check or the steps after it lands in the catch
				// below, so a clustered request falls back to a local cache instead of failing.
				CacheHelper.clusterModeCheck();
				cacheConfig.setClustered(true);
	            CacheProperty.CacheClusterProperty clusterConfig = new CacheProperty.CacheClusterProperty();
	            if (clusterName != null) {
	                clusterConfig.setClusterName(clusterName);
	            }
	            // The notify type is fixed at 2 here.
	            clusterConfig.setNotifyType(2);
	            // The cluster property is attached before the Redis check, so it stays on the
	            // config even if the Redis check throws and clustering is then turned off.
	            cacheConfig.setClusterProperty(clusterConfig);
	            //判断是否配置了外部缓存服务
				if (CacheFactory.getInstance().isDisCacheIsOpen()) {
					cacheConfig.setCacheProvider(RedisCacheProvider.class.getName());
				}
			} catch (Exception e) {
				// Reset needed because setClustered(true) may already have run before the failing
				// step; the provider keeps whichever value it had when the exception was thrown.
				cacheConfig.setClustered(false);
				log.error(e.getMessage(), e);
			}
        } else {
            cacheConfig.setClustered(false);
           
        }
        // The isolation level is always "none".
        cacheConfig.setIsolationLevel("none");
        // Both biz names, the data type and the primary key names are passed through unchecked;
        // null values reach the property object as they are.
        cacheConfig.setLoadAllBizQName(loadAllBizFqn);
        cacheConfig.setLoadOneBizQName(loadOneBizFqn);
        cacheConfig.setDataType(dataType);
        cacheConfig.setPrimaryKeys(primaryKeyNames);
        cacheConfig.setCacheLoader(bizLogicCacheLoaderClassName);
        ICache<?, ?> cache = null;
        try {
			// Runs last, so a failure leaves nothing half-registered except what destroyCache
			// removes below.
			cache = CacheFactory.getInstance().createCache(cacheConfig);
		} catch (EOSRuntimeException e) {
	        // Cleanup rule: a CacheRuntimeException with code CACHE_13100050 is rethrown without
	        // destroying; any other code, or any other EOSRuntimeException subclass, destroys the
	        // named cache first. For example, a plain EOSRuntimeException with code CACHE_13100050
	        // still triggers destroyCache here.
	        if (e instanceof CacheRuntimeException) {
	            if (!ExceptionConstant.CACHE_13100050.equals(e.getCode()))
	            {
	                CacheFactory.getInstance().destroyCache(cacheName);
	            }
	        } else {
	            CacheFactory.getInstance().destroyCache(cacheName);
	        }
	        // The original exception is rethrown after cleanup, so the caller never receives a
	        // null cache from a failed create.
	        throw e;
		}
        return cache;
    }

    /**
     * 创建业务组件缓存
     * @param cacheName
     * @param isClustered
     * @param clusterName
     * @param isolationLevel
     * @param loadAllBizFqn
     * @param loadOneBizFqn
     * @param dataType
     * @param primaryKeyNames
     * @param mcastAddress
     * @param mcastPort
     * @return
     */
    public static ICache<?, ?> createBizLogicCache(String cacheName,
            boolean isClustered,
            String clusterName,
            String isolationLevel,
            String loadAllBizFqn,
            String loadOneBizFqn,
            String dataType,
            String primaryKeyNames,
            String mcastAddress,
            Integer mcastPort)
    {
		// Delegates with notifyType 1, so the multicast address and port given here are applied
		// when clustering succeeds.
		return createBizLogicCache(cacheName, isClustered, 1, clusterName, isolationLevel, loadAllBizFqn, loadOneBizFqn, dataType,
			primaryKeyNames, mcastAddress, mcastPort);
	}

    /**
     * 创建业务组件缓存
     * @param cacheName
     * @param isClustered
     * @param notifyType
     * @param clusterName
     * @param isolationLevel
     * @param loadAllBizFqn
     * @param loadOneBizFqn
     * @param dataType
     * @param primaryKeyNames
     * @param mcastAddress
     * @param mcastPort
     * @return
     */
    public static ICache<?, ?> createBizLogicCache(String cacheName,
            boolean isClustered,
            int notifyType,
            String clusterName,
            String isolationLevel,
            String loadAllBizFqn,
            String loadOneBizFqn,
            String dataType,
            String primaryKeyNames,
            String mcastAddress,
            Integer mcastPort)
    {
		// Full overload: unlike the short one, the provider depends only on the isolation level,
		// never on clustering or Redis.
		BizLogicCacheProperty cacheConfig = new BizLogicCacheProperty(cacheName);
		// 用户创建的Cache不作为系统Cache
		cacheConfig.setSystemCache(false);
		if (isClustered) {
			try {
				// 检查运行模式
				CacheHelper.clusterModeCheck();
				cacheConfig.setClustered(true);
				CacheProperty.CacheClusterProperty clusterConfig = new CacheProperty.CacheClusterProperty();
				// 设置组名
				if (clusterName != null) {
					clusterConfig.setClusterName(clusterName);
				}
				// Notify type 1 copies the multicast address and port when they are non-null; type
				// 2 ignores them; any other value throws inside the try.
				if (notifyType == 1) {
					clusterConfig.setNotifyType(1);
					// 设置组播地址
					if (mcastAddress != null) {
						clusterConfig.setMcastAddr(mcastAddress);
					}
					// 设置组播端口
					if (mcastPort != null) {
						clusterConfig.setMcastPort(mcastPort);
					}
				} else if (notifyType == 2) {
					clusterConfig.setNotifyType(2);
				} else {
					// Caught by the catch below, so an invalid notifyType such as 3 does not reach
					// the caller: the cache is created non-clustered and only the message is
					// logged.
					throw new IllegalArgumentException("Invalid notifyType " + notifyType + ", should only be "
							+ 1 + " or " + 2);
				}
				// 设置绑定地址
				clusterConfig.setBindAddr(ServerContext.getInstance().getLocalIP());
				// The bind address comes from the server's local IP and is set for both notify
				// types.
				cacheConfig.setClusterProperty(clusterConfig);
			} catch (Exception e) {
				cacheConfig.setClustered(false);
				// Only the message is logged here, without the stack trace that the short
				// overloads include.
				log.error(e.getMessage());
			}
		} else {
			cacheConfig.setClustered(false);
		}
		// 如果是非事务的Cache，就选用最简单的Provider来实现
		if (StringUtil.isNullOrBlank(isolationLevel) || "none".equalsIgnoreCase(isolationLevel)) {
			// Null, blank or "none" in any letter case selects HashMap; any other value, for
			// example "READ_COMMITTED", selects the JBoss provider.
			cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
		} else {
			cacheConfig.setCacheProvider(JBossCacheProvider.class.getName());
		}
		// 事务设置
		cacheConfig.setIsolationLevel(isolationLevel);
		// 设置加载业务逻辑
		cacheConfig.setLoadAllBizQName(loadAllBizFqn);
		// The isolation level above is stored unchanged, so a null or blank value is kept as
		// given.
		cacheConfig.setLoadOneBizQName(loadOneBizFqn);
		// 设置数据类型
		cacheConfig.setDataType(dataType);
		// 设置Key列表，便于缓存机制
		cacheConfig.setPrimaryKeys(primaryKeyNames);

		// The loader class is the same for every overload of this cache kind; only the biz names
		// and key settings vary.
		cacheConfig.setCacheLoader(bizLogicCacheLoaderClassName);

		ICache<?, ?> cache = null;
		// Unlike the short overload, the CACHE_13100050 test here applies to every
		// EOSRuntimeException, whatever its subclass.
		try {
			// 创建动作最后执行，保证了当创建异常时对缓存进行删除的操作
			cache = CacheFactory.getInstance().createCache(cacheConfig);
		} catch (EOSRuntimeException e) {
			// A duplicate name (CACHE_13100050) leaves the existing cache in place.
			if (!ExceptionConstant.CACHE_13100050.equals(e.getCode())) {
				// Destroying by name also removes anything registered under that name by the
				// failed call before it threw.
				CacheFactory.getInstance().destroyCache(cacheName);
			}
			throw e;
		}
		return cache;
	}
	
	/**
	 * 创建静态SQL缓存
	 * @param cacheName
	 * @param isClustered
	 * @param clusterName
	 * @param dataSourceName
	 * @param loadAllSqlID
	 * @param loadOneSqlID
	 * @param primaryKeyNames
	 * @return
	 */
	public static ICache<?, ?> createNamingSqlCache(String cacheName,
			boolean isClustered, String clusterName, String dataSourceName,
			String loadAllSqlID, String loadOneSqlID, String primaryKeyNames) {
		// Same flow as the short business-logic overload, but the loader fields are the data
		// source name and the two SQL IDs.
		NamingSqlCacheProperty cacheConfig = new NamingSqlCacheProperty(
				cacheName);

		// 非系统级缓存
		cacheConfig.setSystemCache(false);
		cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
		if (isClustered) {
			try {
				// Failure here or later in the try leaves the cache local; see the catch below.
				CacheHelper.clusterModeCheck();
				cacheConfig.setClustered(true);
				CacheProperty.CacheClusterProperty clusterConfig = new CacheProperty.CacheClusterProperty();
				if (clusterName != null) {
					clusterConfig.setClusterName(clusterName);
				}
				// This is the same fixed notify type 2 as the other cache kinds.
				clusterConfig.setNotifyType(2);
				// Set before the Redis check, so it survives a failure in that check.
				cacheConfig.setClusterProperty(clusterConfig);
				// 判断是否配置了外部缓存服务
				if (CacheFactory.getInstance().isDisCacheIsOpen()) {
					// Redis is used only for a clustered cache when the external cache service is
					// open; otherwise HashMap stays.
					cacheConfig.setCacheProvider(RedisCacheProvider.class.getName());
				}
			} catch (Exception e) {
				// Clustering is reset and the full stack trace is logged; the create call still
				// goes ahead.
				cacheConfig.setClustered(false);
				log.error(e.getMessage(), e);
			}
		} else {
			cacheConfig.setClustered(false);

		}
		// Isolation is fixed at "none" regardless of input, which matches the HashMap default
		// provider.
		cacheConfig
				.setIsolationLevel("none");
		cacheConfig.setDataSourceName(dataSourceName);
		cacheConfig.setLoadAllSqlID(loadAllSqlID);
		cacheConfig.setLoadOneSqlID(loadOneSqlID);
		cacheConfig.setPrimaryKeys(primaryKeyNames);
		// The SQL IDs and data source name are not checked here; the loader named by this class
		// string receives them as stored.
		cacheConfig.setCacheLoader(namingSqlCacheLoaderClassName);
		ICache<?, ?> cache = null;
		try {
			cache = CacheFactory.getInstance().createCache(cacheConfig);
		} catch (EOSRuntimeException e) {
			// Same cleanup split as the business-logic version: only a CacheRuntimeException
			// carrying CACHE_13100050 skips destroyCache.
			if (e instanceof CacheRuntimeException) {
				if (!ExceptionConstant.CACHE_13100050.equals(e.getCode())) {
					CacheFactory.getInstance().destroyCache(cacheName);
				}
			} else {
				CacheFactory.getInstance().destroyCache(cacheName);
			}
			// Rethrown after cleanup so the caller sees the original failure.
			throw e;
		}
		return cache;
	}

	/**
	 * 创建静态SQL缓存
	 * @param cacheName
	 * @param isClustered
	 * @param clusterName
	 * @param isolationLevel
	 * @param dataSourceName
	 * @param loadAllSqlID
	 * @param loadOneSqlID
	 * @param primaryKeyNames
	 * @param mcastAddress
	 * @param mcastPort
	 * @return
	 */
	public static ICache<?, ?> createNamingSqlCache(String cacheName,
			boolean isClustered, String clusterName, String isolationLevel,
			String dataSourceName, String loadAllSqlID, String loadOneSqlID,
			String primaryKeyNames, String mcastAddress, Integer mcastPort) {
		// Delegates with notifyType 1, so multicast settings apply if clustering succeeds.
		return createNamingSqlCache(cacheName, isClustered, 1, clusterName, isolationLevel, dataSourceName, loadAllSqlID, loadOneSqlID,
			primaryKeyNames, mcastAddress, mcastPort);
	}

	/**
	 * 创建静态SQL缓存
	 * @param cacheName
	 * @param isClustered
	 * @param notifyType
	 * @param clusterName
	 * @param isolationLevel
	 * @param dataSourceName
	 * @param loadAllSqlID
	 * @param loadOneSqlID
	 * @param primaryKeyNames
	 * @param mcastAddress
	 * @param mcastPort
	 * @return
	 */
	public static ICache<?, ?> createNamingSqlCache(String cacheName, 
			boolean isClustered, int notifyType, String clusterName, String isolationLevel,
			String dataSourceName, String loadAllSqlID, String loadOneSqlID,
			String primaryKeyNames, String mcastAddress, Integer mcastPort) {
		// Full SQL overload: same cluster and provider rules as the full business-logic overload.
		NamingSqlCacheProperty cacheConfig = new NamingSqlCacheProperty(cacheName);
		// 用户创建的Cache不作为系统Cache
		cacheConfig.setSystemCache(false);
		if (isClustered) {
			try {
				// 检查运行模式
				CacheHelper.clusterModeCheck();
				cacheConfig.setClustered(true);
				CacheProperty.CacheClusterProperty clusterConfig = new CacheProperty.CacheClusterProperty();
				// 设置组名
				if (clusterName != null) {
					clusterConfig.setClusterName(clusterName);
				}
				// 设置通知类型
				if (notifyType == 1) {
					// Type 1 applies non-null multicast settings; type 2 leaves them unset.
					clusterConfig.setNotifyType(1);
					// 设置组播地址
					if (mcastAddress != null) {
						clusterConfig.setMcastAddr(mcastAddress);
					}
					// 设置组播端口
					if (mcastPort != null) {
						clusterConfig.setMcastPort(mcastPort);
					}
				} else if (notifyType == 2) {
					clusterConfig.setNotifyType(2);
				} else {
					// Caught below, which turns clustering off and only logs the message.
					throw new IllegalArgumentException("Invalid notifyType " + notifyType + ", should only be "
							+ 1 + " or " + 2);
				}
				// 设置绑定地址
				clusterConfig.setBindAddr(ServerContext.getInstance().getLocalIP());
				cacheConfig.setClusterProperty(clusterConfig);
			} catch (Exception e) {
				// Any step that fails after setClustered(true) is undone here; the cluster
				// property may already be attached.
				cacheConfig.setClustered(false);
				log.error(e.getMessage());
			}
		} else {
			cacheConfig.setClustered(false);
		}
		// 如果是非事务的Cache，就选用最简单的Provider来实现
		if (StringUtil.isNullOrBlank(isolationLevel) || "none".equalsIgnoreCase(isolationLevel)) {
			// Null, blank or "none" in any case selects HashMap; any other level selects JBoss;
			// Redis is never chosen in this overload.
			cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
		} else {
			cacheConfig.setCacheProvider(JBossCacheProvider.class.getName());
		}
		// 事务设置
		cacheConfig.setIsolationLevel(isolationLevel);
		// 数据源设置
		cacheConfig.setDataSourceName(dataSourceName);
		// 设置执行SQL
		cacheConfig.setLoadAllSqlID(loadAllSqlID);
		// Both SQL IDs are stored even when null; no validation happens before createCache.
		cacheConfig.setLoadOneSqlID(loadOneSqlID);
		// 设置Key列表，便于缓存机制
		cacheConfig.setPrimaryKeys(primaryKeyNames);

		// The loader class name is fixed for every SQL cache overload.
		cacheConfig.setCacheLoader(namingSqlCacheLoaderClassName);

		ICache<?, ?> cache = null;
		try {
			// 创建动作最后执行，保证了当创建异常时对缓存进行删除的操作
			cache = CacheFactory.getInstance().createCache(cacheConfig);
		} catch (EOSRuntimeException e) {
			// A duplicate name (CACHE_13100050) leaves the existing cache in place.
			if (!ExceptionConstant.CACHE_13100050.equals(e.getCode())) {
				// Destroy runs for every EOSRuntimeException except code CACHE_13100050, then the
				// exception is rethrown.
				CacheFactory.getInstance().destroyCache(cacheName);
			}
			throw e;
		}
		return cache;
	}

    /**
     * 创建单表数据缓存
     * @param cacheName
     * @param isClustered
     * @param clusterName
     * @param dataSourceName
     * @param dataEntityQName
     * @return
     */
    public static ICache<?, ?> createDataEntityCache(String cacheName,
        boolean isClustered,
        String clusterName,
        String dataSourceName,
        String dataEntityQName)
    {
    	// Short overload for entity caches: same cluster, Redis and cleanup rules as the other
    	// short overloads, with the data source and entity name as loader input.
    	DataEntityCacheProperty cacheConfig = new DataEntityCacheProperty(cacheName);
        //非系统级缓存
        cacheConfig.setSystemCache(false);
        cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
        if (isClustered) {
            try {
				CacheHelper.clusterModeCheck();
				cacheConfig.setClustered(true);
	            CacheProperty.CacheClusterProperty clusterConfig = new CacheProperty.CacheClusterProperty();
	            if (clusterName != null) {
	                clusterConfig.setClusterName(clusterName);
	            }
	            // Notify type is fixed at 2, and no multicast or bind address is set in this path.
	            clusterConfig.setNotifyType(2);
	            cacheConfig.setClusterProperty(clusterConfig);
	            //判断是否配置了外部缓存服务
				if (CacheFactory.getInstance().isDisCacheIsOpen()) {
					// A switch to Redis happens only when the clustered branch reaches this check
					// without an exception.
					cacheConfig.setCacheProvider(RedisCacheProvider.class.getName());
				}
			} catch (Exception e) {
				cacheConfig.setClustered(false);
				// Falls back to a local cache; the caller still gets a created cache.
				log.error(e.getMessage(), e);
			}
        } else {
            cacheConfig.setClustered(false);
           
        }
        // The isolation level is always "none".
        cacheConfig.setIsolationLevel("none");
        cacheConfig.setDataSourceName(dataSourceName);
        cacheConfig.setDataEntityQName(dataEntityQName);
        // Set last before creation, so the property object is complete when the factory reads it.
        cacheConfig.setCacheLoader(dataEntityCacheLoaderClassName);
        ICache<?, ?> cache = null;
        try {
			cache = CacheFactory.getInstance().createCache(cacheConfig);
		} catch (EOSRuntimeException e) {
	        // A plain EOSRuntimeException always destroys, even with code CACHE_13100050; only the
	        // CacheRuntimeException subclass with that code is spared.
	        if (e instanceof CacheRuntimeException) {
	            if (!ExceptionConstant.CACHE_13100050.equals(e.getCode()))
	            {
	                CacheFactory.getInstance().destroyCache(cacheName);
	            }
	        } else {
	            CacheFactory.getInstance().destroyCache(cacheName);
	        }
	        throw e;
		}
        return cache;
    }

    /**
     * 创建单表数据缓存
     * @param cacheName
     * @param isClustered
     * @param clusterName
     * @param isolationLevel
     * @param dataSourceName
     * @param dataEntityQName
     * @param mcastAddress
     * @param mcastPort
     * @return
     */
    public static ICache<?, ?> createDataEntityCache(String cacheName,
        boolean isClustered,
        String clusterName,
        String isolationLevel,
        String dataSourceName,
        String dataEntityQName,
        String mcastAddress,
        Integer mcastPort)
    {
		// Delegates with notifyType 1, so the multicast address and port passed here are applied.
		return createDataEntityCache(cacheName, isClustered, 1, clusterName, isolationLevel, dataSourceName, dataEntityQName,
			mcastAddress, mcastPort);
	}

	/**
	 * 创建单表数据缓存
	 * @param cacheName
	 * @param isClustered
	 * @param notifyType
	 * @param clusterName
	 * @param isolationLevel
	 * @param dataSourceName
	 * @param dataEntityQName
	 * @param mcastAddress
	 * @param mcastPort
	 * @return
	 */
	public static ICache<?, ?> createDataEntityCache(String cacheName,
			boolean isClustered, int notifyType, String clusterName,
			String isolationLevel, String dataSourceName,
			String dataEntityQName, String mcastAddress, Integer mcastPort) {
		// Full entity overload: the provider follows the isolation level, and clustering failures
		// are logged by message only.
		DataEntityCacheProperty cacheConfig = new DataEntityCacheProperty(cacheName);
		// 用户创建的Cache不作为系统Cache
		cacheConfig.setSystemCache(false);
		if (isClustered) {
			try {
				// 检查运行模式
				CacheHelper.clusterModeCheck();
				cacheConfig.setClustered(true);
				CacheProperty.CacheClusterProperty clusterConfig = new CacheProperty.CacheClusterProperty();
				// 设置组名
				if (clusterName != null) {
					clusterConfig.setClusterName(clusterName);
				}
				// Type 1 applies non-null multicast settings; type 2 skips them; any other value
				// throws and disables clustering through the catch below.
				if (notifyType == 1) {
					clusterConfig.setNotifyType(1);
					// 设置组播地址
					if (mcastAddress != null) {
						clusterConfig.setMcastAddr(mcastAddress);
					}
					// 设置组播端口
					if (mcastPort != null) {
						clusterConfig.setMcastPort(mcastPort);
					}
				} else if (notifyType == 2) {
					clusterConfig.setNotifyType(2);
				} else {
					throw new IllegalArgumentException("Invalid notifyType " + notifyType + ", should only be "
							+ 1 + " or " + 2);
				}
				// 设置绑定地址
				clusterConfig.setBindAddr(ServerContext.getInstance().getLocalIP());
				cacheConfig.setClusterProperty(clusterConfig);
			} catch (Exception e) {
				// Undoes setClustered(true); an invalid notify type ends up here rather than with
				// the caller.
				cacheConfig.setClustered(false);
				log.error(e.getMessage());
			}
		} else {
			cacheConfig.setClustered(false);
		}
		// 如果是非事务的Cache，就选用最简单的Provider来实现
		if (StringUtil.isNullOrBlank(isolationLevel) || "none".equalsIgnoreCase(isolationLevel)) {
			// Null, blank or "none" in any case gives HashMap; any other string gives JBoss.
			cacheConfig.setCacheProvider(HashMapCacheProvider.class.getName());
		} else {
			cacheConfig.setCacheProvider(JBossCacheProvider.class.getName());
		}
		// 事务设置
		cacheConfig.setIsolationLevel(isolationLevel);
		// 数据源设置
		cacheConfig.setDataSourceName(dataSourceName);
		// 设置数据对象
		cacheConfig.setDataEntityQName(dataEntityQName);

		// The same entity loader class is used by both entity overloads.
		cacheConfig.setCacheLoader(dataEntityCacheLoaderClassName);

		ICache<?, ?> cache = null;
		try {
			// 创建动作最后执行，保证了当创建异常时对缓存进行删除的操作
			cache = CacheFactory.getInstance().createCache(cacheConfig);
		} catch (EOSRuntimeException e) {
			// A duplicate name (CACHE_13100050) leaves the existing cache in place.
			if (!ExceptionConstant.CACHE_13100050.equals(e.getCode())) {
				// Skipped only for code CACHE_13100050, whatever the exception subclass; the
				// exception is rethrown afterwards.
				CacheFactory.getInstance().destroyCache(cacheName);
			}
			throw e;
		}
		return cache;
	}

    /**
     * 查找缓存实例
     * @param cacheName
     * @return
     */
    public static ICache findCache(String cacheName)
    {   
        // May return null for an unknown name; getAllKeys and getAllValues rely on that to return
        // empty collections.
        return CacheFactory.getInstance().findCache(cacheName);
    }

    /**
     * 销毁缓存
     * @param cacheName
     */
    public static void destroyCache(String cacheName)
    {     
        // Used by the create methods too, to remove a cache after a failed creation.
        CacheFactory.getInstance().destroyCache(cacheName);
    }

    /**
     * 得到缓存中所有的Key
     * @param cacheName
     * @return
     */
    public static Set<?> getAllKeys(String cacheName) {
        // An unknown name gives a new, empty, modifiable HashSet; otherwise the cache's own keySet
        // is returned directly.
        ICache<?, ?> cache = findCache(cacheName);
        if (cache == null) {
            return new HashSet<Object>();
        }
        return cache.keySet();
    }
    
    /**
     * 得到缓存中所有的value
     * @param cacheName
     * @return
     */
    public static List<?> getAllValues(String cacheName) {
        // An unknown name gives a new, modifiable, empty ArrayList, unlike the unmodifiable list
        // returned below.
        ICache cache = findCache(cacheName);
        if (cache == null) {
            return new ArrayList<Object>();
        }
        // AbstractCache instances supply all their values in one call instead of one get per key.
        if (AbstractCache.class.isAssignableFrom(cache.getClass())) {
            return ((AbstractCache) cache).getAllValues();
        }
        // Other caches are read with one get per key, in keySet iteration order: keys {a, b} give
        // [get(a), get(b)].
        Set<?> keys = cache.keySet();
        List<Object> values = new ArrayList<Object>();
        for (Object key:keys) {
            values.add(cache.get(key));
        }
        return Collections.unmodifiableList(values);
    }
    
    /**
     * 判断缓存是否是集群缓存
     * @param cache
     * @return
     */
    public static boolean isClusteredCache(ICache cache) {
        // Reads the cache's config, so a null cache argument throws NullPointerException.
        return CacheHelper.isClustered(cache.getCacheConfig());
    }
}
