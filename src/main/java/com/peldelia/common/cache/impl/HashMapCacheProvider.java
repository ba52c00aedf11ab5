/*
 * Builds a HashMapCache for a cache configuration and attaches a cluster caller to it, or none.
 * createRemoteCaller returns null when the cache is not clustered, when the mode is blank, "none"
 * or "LOCAL", or when the mode contains neither "_SYNC" nor "_ASYNC". Otherwise a notify type of 2
 * gives an MBean-based caller bound to the service for the configured cluster name. Any other
 * notify type gives a JGroups caller, which also takes its timeout and check flag from the extra
 * properties.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.ICache;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.cache.impl.cluster.IClusterCaller;
import com.peldelia.common.cache.impl.cluster.JGroupsClusterCaller;
import com.peldelia.common.cache.impl.cluster.JGroupsService;
import com.peldelia.common.cache.impl.cluster.mbeannotify.MBeanClusterCaller;
import com.peldelia.common.cache.impl.cluster.mbeannotify.MBeanClusterService;

public class HashMapCacheProvider implements ICacheProvider {

	public ICache<?, ?> buildCache(CacheProperty cacheConfig) {

		// The caller passed here is null whenever the cache should stay local, so the HashMapCache
		// must accept a null caller.
		return new HashMapCache(createRemoteCaller(cacheConfig.getCacheName(), cacheConfig), cacheConfig);
	}

	private IClusterCaller createRemoteCaller(String cacheName, CacheProperty cacheConfig) {
		if (!CacheHelper.isClustered(cacheConfig)) {
			return null;
		}
		String cacheMode = CacheHelper.getCacheMode(cacheConfig);
		if (StringUtil.isNullOrBlank(cacheMode) || "none".equalsIgnoreCase(cacheMode)
				|| "LOCAL".equalsIgnoreCase(cacheMode)) {
			return null;
		}
		CacheProperty.CacheClusterProperty clusterConfig = cacheConfig.getClusterProperty();
		// Defaults to 1 when the configuration has no cluster property, which sends such caches
		// down the JGroups branch.
		int notifyType = 1;
		if (clusterConfig != null) {
			notifyType = clusterConfig.getNotifyType();
		}
		IClusterCaller retCaller = null;
		// notify type 2: MBean based notification, otherwise JGroups
		if (notifyType == 2) {
			String clusterName = CacheHelper.getClusterName(cacheConfig);
			MBeanClusterCaller caller = new MBeanClusterCaller(clusterName);
			MBeanClusterService clusterService = MBeanClusterService.getInstance(clusterName);
			caller.setClusterService(clusterService);
			// The mode is upper-cased before matching. For example "repl_sync" becomes "REPL_SYNC"
			// and gives a synchronous caller, "REPL_ASYNC" gives an asynchronous one, and
			// "INVALIDATION" matches neither and yields no caller.
			if (cacheMode.toUpperCase().indexOf("_SYNC") != -1) {
				caller.setSyncCallMode(true);
			} else if (cacheMode.toUpperCase().indexOf("_ASYNC") != -1) {
				caller.setSyncCallMode(false);
			} else {
				return null;
			}
			retCaller = caller;
		} else {
			JGroupsClusterCaller caller = new JGroupsClusterCaller();
			if (cacheMode.toUpperCase().indexOf("_SYNC") != -1) {
				caller.setSyncCallMode(true);
			} else if (cacheMode.toUpperCase().indexOf("_ASYNC") != -1) {
				caller.setSyncCallMode(false);
			} else {
				return null;
			}
			JGroupsService service = JGroupsService
					.getInstance(CacheHelper.getClusterConfig(cacheName, cacheMode, cacheConfig));
			caller.setJGroupService(service);
			// "SyncReplTimeout" wins over "SyncTimeout". A value that fails Long.parseLong is
			// silently ignored, so the caller keeps its own default timeout.
			String syncReplTimeout = cacheConfig.getOtherProperties().getProperty("SyncReplTimeout");
			if (StringUtil.isNullOrBlank(syncReplTimeout)) {
				syncReplTimeout = cacheConfig.getOtherProperties().getProperty("SyncTimeout");
			}
			if (StringUtil.isNotNullAndBlank(syncReplTimeout)) {
				try {
					caller.setSyncCallTimeOut(Long.parseLong(syncReplTimeout));
				} catch (Exception ingore) {// NOSONAR
				}
			}
			// "IsNeedCheck" wins over "NeedCheckBeforeCall". Boolean.parseBoolean treats anything
			// except a case-insensitive "true" as false rather than failing.
			String needCheckInCluster = cacheConfig.getOtherProperties().getProperty("IsNeedCheck");
			if (StringUtil.isNullOrBlank(needCheckInCluster)) {
				needCheckInCluster = cacheConfig.getOtherProperties().getProperty("NeedCheckBeforeCall");
			}
			if (StringUtil.isNotNullAndBlank(needCheckInCluster)) {
				try {
					caller.setNeedCheck(Boolean.parseBoolean(needCheckInCluster));
				} catch (Exception ingore) {// NOSONAR
				}
			}
			retCaller = caller;
		}
		return retCaller;
	}
}
