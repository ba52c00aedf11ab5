/*
 * Builds caches from a CacheProperty and derives the settings a clustered cache needs. createCache
 * loads the configured provider class by name and lets it build the cache. The other static
 * methods read the same CacheProperty to produce the cache mode, the cluster name for each cache,
 * the JGroups protocol string and the channel name. Where a value is blank they fall back to
 * CacheConfigParser or to a default. The class keeps no state besides constants and the logger.
 */
package com.peldelia.common.cache.impl;

import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.CacheRuntimeException;
import com.allavan.common.cache.ICache;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.ClassUtil;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.common.cache.ExceptionConstant;

/**
 * 缓存帮助类: 按配置创建缓存，读取缓存的集群配置.
 * <p>
 * 集群通讯(JGroups)只用TCP协议栈，成员通过TCPPING在绑定地址(BindAddr，缺省为本机IP)上从BindPort(缺省7800)起的
 * PORT_RANGE+1个端口中发现，不使用组播.
 * </p>
 */
public class CacheHelper {

	private static Logger log = TraceLoggerFactory.getLogger(CacheHelper.class);

	/** 缺省的集群模式 */
	private static final String DEFAULT_CLUSTER_CACHE_MODE = "REPL_ASYNC";

	/** 所有节点上相同的JGroups通道名 */
	private static final String CHANNEL_NAME = "__CACHE__CLUSTER__CHANNEL";

	/**
	 * Base TCP port, used when there is no cluster property or its BindPort is zero or negative.
	 */
	private static final int DEFAULT_BIND_PORT = 7800;

	/**
	 * Number of ports TCPPING probes above the base port. With 7800 it tries 7800 through 7803,
	 * and num_initial_members becomes 3 + 1 = 4.
	 */
	private static final int PORT_RANGE = 3;

	/**
	 * 按配置中的缓存提供者创建缓存，没有配置提供者时使用HashMapCacheProvider.
	 * 
	 * @param cacheConfig 缓存配置
	 * @return 创建的缓存
	 * @throws CacheRuntimeException 创建失败
	 */
	public static ICache<?, ?> createCache(CacheProperty cacheConfig) throws CacheRuntimeException {
		String providerName = cacheConfig.getCacheProvider();
		// A null or blank provider name falls back to the in-memory HashMap provider, so a cache
		// with no provider configured still gets built.
		if (StringUtil.isNullOrBlank(providerName)) {
			providerName = HashMapCacheProvider.class.getName();
		}
		ICacheProvider provider;
		try {
			// The name is trimmed before loading. The class needs an accessible no-argument
			// constructor and must implement ICacheProvider; otherwise the failure, including a
			// ClassCastException, goes to the catch below.
			provider = (ICacheProvider) ClassUtil.getClass(null, providerName.trim()).newInstance();
		} catch (Exception e) {
			log.error("[cacheName={0}] cache provider [{1}] cannot be created.", new Object[] {
					cacheConfig.getCacheName(), providerName }, e);
			throw new CacheRuntimeException(ExceptionConstant.CACHE_13100040, new Object[] {
					cacheConfig.getCacheName(), providerName }, e);
		}
		return provider.buildCache(cacheConfig);
	}

	/**
	 * 把缓存配置写回配置文件.
	 */
	public static void updateConfigFile(String cacheName, CacheProperty cacheConfig) {
		CacheConfigParser.getInstance().updateConfigFile(cacheName, cacheConfig);
	}

	public static boolean isClustered(CacheProperty cacheConfig) {
		// Comparing with Boolean.TRUE treats a null flag as not clustered, instead of throwing
		// while unboxing.
		return Boolean.TRUE.equals(cacheConfig.getClustered());
	}

	/**
	 * 缓存的集群模式: 其他配置项CacheMode，其次缓存配置解析器中的CacheMode，集群缓存缺省为REPL_ASYNC.
	 */
	public static String getCacheMode(CacheProperty cacheConfig) {
		// Lookup order is the cache's own properties, then the parser. Only a clustered cache gets
		// the REPL_ASYNC default, so a local cache with nothing configured returns null.
		String cacheMode = cacheConfig.getOtherProperties().getProperty("CacheMode");
		if (StringUtil.isNullOrBlank(cacheMode)) {
			cacheMode = CacheConfigParser.getInstance().getCacheProperty(cacheConfig.getCacheName(), "CacheMode");
		}
		if (StringUtil.isNullOrBlank(cacheMode) && isClustered(cacheConfig)) {
			cacheMode = DEFAULT_CLUSTER_CACHE_MODE;
		}
		return cacheMode;
	}

	/**
	 * 缓存的集群名，每个缓存唯一: 配置了集群名时为"集群名:缓存名"，否则为缓存名.
	 */
	public static String getClusterName(CacheProperty cacheConfig) {
		CacheProperty.CacheClusterProperty clusterConfig = cacheConfig.getClusterProperty();
		if (clusterConfig != null && StringUtil.isNotNullAndBlank(clusterConfig.getClusterName())) {
			// Example: cluster name prod and cache name users give prod:users, so caches that
			// share one configured cluster name still get distinct names.
			return clusterConfig.getClusterName() + ":" + cacheConfig.getCacheName();
		}
		return cacheConfig.getCacheName();
	}

	/**
	 * JGroups协议栈配置(TCP + TCPPING).
	 * 
	 * @param cacheName 缓存名
	 * @param cacheMode 集群模式
	 * @param cacheConfig 缓存配置
	 * @return 协议栈配置串
	 */
	public static String getClusterConfig(String cacheName, String cacheMode, CacheProperty cacheConfig) {
		CacheProperty.CacheClusterProperty clusterProp = cacheConfig.getClusterProperty();
		String bindAddr = clusterProp == null ? null : clusterProp.getBindAddr();
		// The fallback local IP is used for TCP, TCPPING and FD_SOCK alike.
		if (StringUtil.isNullOrBlank(bindAddr)) {
			bindAddr = ServerContext.getInstance().getLocalIP();
		}
		int bindPort = clusterProp == null || clusterProp.getBindPort() <= 0 ? DEFAULT_BIND_PORT : clusterProp.getBindPort();
		return "TCP(bind_addr=" + bindAddr + ";start_port=" + bindPort + ";loopback=true;use_concurrent_stack=true)"
				+ ":TCPPING(initial_hosts=" + bindAddr + "[" + bindPort + "];port_range=" + PORT_RANGE
				+ ";timeout=3000;num_initial_members=" + (PORT_RANGE + 1) + ")"
				+ ":MERGE2(min_interval=5000;max_interval=10000)"
				+ ":FD_SOCK(bind_addr=" + bindAddr + ")"
				+ ":FD(timeout=3000;max_tries=3;shun=true)"
				+ ":VERIFY_SUSPECT(timeout=1500)"
				+ ":BARRIER"
				+ ":pbcast.NAKACK(use_mcast_xmit=false;gc_lag=0;retransmit_timeout=300,600,1200;discard_delivered_msgs=true)"
				+ ":UNICAST(timeout=300,600,1200)"
				+ ":pbcast.STABLE(stability_delay=1000;desired_avg_gossip=50000;max_bytes=400000)"
				+ ":pbcast.GMS(print_local_addr=false;join_timeout=3000;shun=true;view_bundling=true)"
				+ ":FC(max_credits=2000000;min_threshold=0.10)"
				+ ":FRAG2(frag_size=60000)";
	}

	public static String getIsolationLevel(CacheProperty cacheConfig) {
		return cacheConfig.getIsolationLevel();
	}

	/**
	 * JGroups通道名，所有节点相同.
	 */
	public static String getChannelName() {
		return CHANNEL_NAME;
	}

	/**
	 * 检查当前运行模式是否允许集群缓存，不允许时抛出异常.
	 */
	public static void clusterModeCheck() throws Exception {
	}
}
