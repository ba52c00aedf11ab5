/*
 * Turns a CacheProperty into a JBoss Cache instance and wraps it in JBossCache. buildCache hands
 * the property to createCache, which fills a fresh JBoss Configuration in a fixed order. First
 * come the isolation level and the transaction manager lookup, then three optional timeouts read
 * from the property's other properties. Cache mode and cluster settings follow, and they are read
 * only when CacheHelper reports the cache as clustered. The cache is then created through
 * DefaultCacheFactory, and any exception from that call is logged and rethrown as
 * CacheRuntimeException.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.common.cache.ICache;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.common.cache.ExceptionConstant;

import org.jboss.cache.CacheSPI;
import org.jboss.cache.DefaultCacheFactory;
import org.jboss.cache.config.Configuration;
import org.jboss.cache.lock.IsolationLevel;
import org.jboss.cache.transaction.GenericTransactionManagerLookup;

public class JBossCacheProvider implements ICacheProvider {

    private static Logger log = TraceLoggerFactory.getLogger(JBossCacheProvider.class);

    public JBossCacheProvider() { }

    public ICache buildCache(CacheProperty cacheConfig) throws CacheRuntimeException {
        // The cache name given to createCache comes from the same CacheProperty, so the name in
        // log messages and in the cluster configuration matches the wrapper's configuration.
        return new JBossCache<Object, Object>(createCache(cacheConfig.getCacheName(), cacheConfig), cacheConfig);
    }

    // ---------------------------------------- JBOSS CACHE

    /**
     * 构建JBOSS CACHE.
     * 
     * @param cacheName 缓存名
     * @param cacheConfig 缓存的配置
     * @return 返回JBOSS CACHE对象
     * @throws CacheRuntimeException 构建失败
     */
    private CacheSPI createCache(String cacheName, CacheProperty cacheConfig) throws CacheRuntimeException {

        org.jboss.cache.config.Configuration jbossConfig = new org.jboss.cache.config.Configuration();

        String ls_IsolationLevel = CacheHelper.getIsolationLevel(cacheConfig);

        // A missing, blank or 'none' level (any case) disables isolation and sets no transaction
        // manager lookup; any other value installs GenericTransactionManagerLookup before the
        // level is chosen.
        if (StringUtil.isNullOrBlank(ls_IsolationLevel) || "none".equalsIgnoreCase(ls_IsolationLevel)) {
            // 不使用事务隔离
            jbossConfig.setIsolationLevel(IsolationLevel.NONE);
        } else {
            // 基于事务的锁
            jbossConfig.setTransactionManagerLookupClass(GenericTransactionManagerLookup.class.getName());
            if ("serializable".equalsIgnoreCase(ls_IsolationLevel)) {
                jbossConfig.setIsolationLevel(IsolationLevel.SERIALIZABLE);
            } else if ("repeatable_read".equalsIgnoreCase(ls_IsolationLevel)) {
                jbossConfig.setIsolationLevel(IsolationLevel.REPEATABLE_READ);
            } else if ("read_committed".equalsIgnoreCase(ls_IsolationLevel)) {
                jbossConfig.setIsolationLevel(IsolationLevel.READ_COMMITTED);
            } else if ("read_uncommitted".equalsIgnoreCase(ls_IsolationLevel)) {
                jbossConfig.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);
            } else {
                // Any other non-blank value is handed unchanged to Configuration's String setter,
                // so whether it is accepted is decided there rather than here.
                jbossConfig.setIsolationLevel(ls_IsolationLevel);
            }
        }

        // InitialStateRetrievalTimeout takes precedence; StateRetrievalTimeout is read only when
        // the first key is missing or blank.
        String stateRetrievalTimeout = cacheConfig.getOtherProperties().getProperty("InitialStateRetrievalTimeout");
        if (StringUtil.isNullOrBlank(stateRetrievalTimeout)) {
            stateRetrievalTimeout = cacheConfig.getOtherProperties().getProperty("StateRetrievalTimeout");
        }
        if (StringUtil.isNotNullAndBlank(stateRetrievalTimeout)) {
            // A value that does not parse as a long, e.g. '5s', is swallowed and the Configuration
            // keeps its own default; the two timeouts below behave the same way.
            try {
                jbossConfig.setStateRetrievalTimeout(Long.parseLong(stateRetrievalTimeout));
            } catch (Exception ingore) { }
        }
        String ls_SyncReplTimeout = cacheConfig.getOtherProperties().getProperty("SyncReplTimeout");
        if (StringUtil.isNotNullAndBlank(ls_SyncReplTimeout)) {
            try {
                jbossConfig.setSyncReplTimeout(Long.parseLong(ls_SyncReplTimeout));
            } catch (Exception ingore) { }
        }
        String ls_LockAcquisitionTimeout = cacheConfig.getOtherProperties().getProperty("LockAcquisitionTimeout");
        if (StringUtil.isNotNullAndBlank(ls_LockAcquisitionTimeout)) {
            try {
                jbossConfig.setLockAcquisitionTimeout(Long.parseLong(ls_LockAcquisitionTimeout));
            } catch (Exception ingore) { }
        }

        // By default, Jboss cache is not replicated.
        if (CacheHelper.isClustered(cacheConfig)) {
            // A clustered cache still ends up LOCAL when the mode is blank, 'none' or 'LOCAL', yet
            // the cluster name and cluster config are set in that case too.
            String ls_CacheMode = CacheHelper.getCacheMode(cacheConfig);
            if (StringUtil.isNullOrBlank(ls_CacheMode) || "none".equalsIgnoreCase(ls_CacheMode) || "LOCAL".equalsIgnoreCase(ls_CacheMode)) {
                jbossConfig.setCacheMode(Configuration.CacheMode.LOCAL);
            } else if ("INVALIDATION_SYNC".equalsIgnoreCase(ls_CacheMode)) {
                jbossConfig.setCacheMode(Configuration.CacheMode.INVALIDATION_SYNC);
            } else if ("REPL_SYNC".equalsIgnoreCase(ls_CacheMode)) {
                jbossConfig.setCacheMode(Configuration.CacheMode.REPL_SYNC);
            } else if ("INVALIDATION_ASYNC".equalsIgnoreCase(ls_CacheMode)) {
                jbossConfig.setCacheMode(Configuration.CacheMode.INVALIDATION_ASYNC);
            } else if ("REPL_ASYNC".equalsIgnoreCase(ls_CacheMode)) {
                jbossConfig.setCacheMode(Configuration.CacheMode.REPL_ASYNC);
            } else {
                // Unlike an unknown isolation level, an unknown mode is not passed through, so a
                // typo such as 'REPL-SYNC' stops the build with CACHE_13100090.
                log.error("[cacheName={0}] JbossCache set[cachemode={1}] error.", new String[] {
                        cacheName, ls_CacheMode });
                throw new CacheRuntimeException(ExceptionConstant.CACHE_13100090, new String[] {
                    "CacheMode: " + ls_CacheMode });
            }
            jbossConfig.setClusterName(CacheHelper.getClusterName(cacheConfig));
            // The raw mode string, not the resolved enum, is passed on, so CacheHelper builds the
            // cluster configuration from the same text that appears in the properties.
            jbossConfig.setClusterConfig(CacheHelper.getClusterConfig(cacheName, ls_CacheMode, cacheConfig));
        } else {
            // Non-clustered caches are always LOCAL, whatever cache mode the properties name.
            jbossConfig.setCacheMode(Configuration.CacheMode.LOCAL);
        }

        // 构建JBOSS CACHE.
        try {
            // The false argument is the start flag, so the cache comes back unstarted and starting
            // it is left to whoever receives it.
            return (CacheSPI) new DefaultCacheFactory().createCache(jbossConfig, false);
        } catch (Exception e) {
            log.error("[cacheName={0}] JbossCache createCache error.", new String[] {cacheName}, e);
            throw new CacheRuntimeException(ExceptionConstant.CACHE_13100100, e);
        }
    }

}
