/*
 * Holds one cache's settings as a serializable bean: its name, provider and loader class names,
 * the clustered and system flags, an optional nested cluster block, the isolation level and any
 * extra properties. An instance comes either from the public constructor, filled by setters, or
 * from newLocalCacheProperty, which presets a local system cache. The nested CacheClusterProperty
 * keeps its numbers in primitive ints, so an unset port reads as 0 rather than null.
 */
package com.allavan.common.cache;

import java.io.Serializable;
import java.util.Properties;

/**
 * 缓存的配置信息.
 * <p>
 * clustered和systemCache为null时表示未设置；otherProperties保存其他配置项(如CacheMode、SyncReplTimeout)，从不为null.
 * </p>
 */
public class CacheProperty implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while the class keeps a compatible shape.
	 */
	private static final long serialVersionUID = -6521587364012386071L;

	/** 缓存名 */
	private String cacheName;

	/** 缓存提供者类名 */
	private String cacheProvider;

	/** 缓存加载器类名 */
	private String cacheLoader;

	/** 是否集群缓存 */
	private Boolean clustered;

	/** 是否系统缓存 */
	private Boolean systemCache;

	/** 集群配置 */
	private CacheClusterProperty clusterProperty;

	/** 事务隔离级别 */
	private String isolationLevel;

	/** 其他配置项 */
	private Properties otherProperties = new Properties();

	/**
	 * Leaves every field null except otherProperties, which starts as an empty Properties.
	 */
	public CacheProperty() {
	}

	/**
	 * 创建一个本地(非集群)的系统缓存配置.
	 * 
	 * @param cacheName 缓存名
	 * @return 缓存配置
	 */
	public static CacheProperty newLocalCacheProperty(String cacheName) {
		CacheProperty prop = new CacheProperty();
		prop.setCacheName(cacheName);
		// Set to Boolean.FALSE rather than left null, so a deliberately local cache can be told
		// apart from one whose clustering is unset; provider, loader and isolation level stay
		// null.
		prop.setClustered(Boolean.FALSE);
		prop.setSystemCache(Boolean.TRUE);
		return prop;
	}

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public String getCacheProvider() {
		return cacheProvider;
	}

	public void setCacheProvider(String cacheProvider) {
		this.cacheProvider = cacheProvider;
	}

	public String getCacheLoader() {
		return cacheLoader;
	}

	public void setCacheLoader(String cacheLoader) {
		this.cacheLoader = cacheLoader;
	}

	public Boolean getClustered() {
		return clustered;
	}

	public void setClustered(Boolean clustered) {
		this.clustered = clustered;
	}

	public Boolean getSystemCache() {
		return systemCache;
	}

	public void setSystemCache(Boolean systemCache) {
		this.systemCache = systemCache;
	}

	public CacheClusterProperty getClusterProperty() {
		return clusterProperty;
	}

	public void setClusterProperty(CacheClusterProperty clusterProperty) {
		this.clusterProperty = clusterProperty;
	}

	public String getIsolationLevel() {
		return isolationLevel;
	}

	public void setIsolationLevel(String isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	/**
	 * Returns the held object itself, so entries added through it change this configuration.
	 */
	public Properties getOtherProperties() {
		return otherProperties;
	}

	public void setOtherProperties(Properties otherProperties) {
		// A null argument is replaced by an empty Properties, which keeps otherProperties
		// non-null; a non-null object is stored as given and stays shared with the caller.
		this.otherProperties = otherProperties == null ? new Properties() : otherProperties;
	}

	/**
	 * 缓存的集群配置.
	 */
	public static class CacheClusterProperty implements Serializable {

		private static final long serialVersionUID = 2980462813437613870L;

		/** 集群名，null表示使用缓存名 */
		private String clusterName;

		/** 通知方式: 1 JGroups, 2 MBean */
		private int notifyType = 1;

		/** 组播地址 */
		private String mcastAddr;

		/** 组播端口，0表示未设置 */
		private int mcastPort;

		/** 绑定地址 */
		private String bindAddr;

		/** 绑定端口，0表示未设置 */
		private int bindPort;

		/**
		 * A new block starts with notifyType 1 and both ports at 0, so it reads as JGroups
		 * notification with no ports set.
		 */
		public CacheClusterProperty() {
		}

		public String getClusterName() {
			return clusterName;
		}

		public void setClusterName(String clusterName) {
			this.clusterName = clusterName;
		}

		public int getNotifyType() {
			return notifyType;
		}

		/**
		 * Any int is stored; no check limits the value to 1 or 2.
		 */
		public void setNotifyType(int notifyType) {
			this.notifyType = notifyType;
		}

		public String getMcastAddr() {
			return mcastAddr;
		}

		public void setMcastAddr(String mcastAddr) {
			this.mcastAddr = mcastAddr;
		}

		public int getMcastPort() {
			return mcastPort;
		}

		public void setMcastPort(int mcastPort) {
			// Stored without a range check; 0 keeps the meaning "not set".
			this.mcastPort = mcastPort;
		}

		public String getBindAddr() {
			return bindAddr;
		}

		public void setBindAddr(String bindAddr) {
			this.bindAddr = bindAddr;
		}

		public int getBindPort() {
			return bindPort;
		}

		public void setBindPort(int bindPort) {
			this.bindPort = bindPort;
		}
	}
}
