/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.config;

import org.jboss.cache.lock.IsolationLevel;

/**
 * Settings of a cache. They are kept and shown; the in-memory cache applies none of them.
 */
public class Configuration {

	public enum CacheMode {
		LOCAL, REPL_SYNC, REPL_ASYNC, INVALIDATION_SYNC, INVALIDATION_ASYNC
	}

	/**
	 * Only toString reads these settings; this stub has no getters, unlike the JBoss Cache
	 * Configuration, which has one for each setting.
	 */
	private IsolationLevel isolationLevel = IsolationLevel.REPEATABLE_READ;

	private String transactionManagerLookupClass;

	private long stateRetrievalTimeout = 10000;

	private long syncReplTimeout = 15000;

	private long lockAcquisitionTimeout = 10000;

	private CacheMode cacheMode = CacheMode.LOCAL;

	private String clusterName;

	private String clusterConfig;

	public Configuration() {
	}

	public void setIsolationLevel(IsolationLevel isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public void setIsolationLevel(String isolationLevel) {
		this.isolationLevel = IsolationLevel.valueOf(isolationLevel.trim().toUpperCase());
	}

	public void setTransactionManagerLookupClass(String transactionManagerLookupClass) {
		this.transactionManagerLookupClass = transactionManagerLookupClass;
	}

	public void setStateRetrievalTimeout(long stateRetrievalTimeout) {
		this.stateRetrievalTimeout = stateRetrievalTimeout;
	}

	public void setSyncReplTimeout(long syncReplTimeout) {
		this.syncReplTimeout = syncReplTimeout;
	}

	public void setLockAcquisitionTimeout(long lockAcquisitionTimeout) {
		this.lockAcquisitionTimeout = lockAcquisitionTimeout;
	}

	public void setCacheMode(CacheMode cacheMode) {
		this.cacheMode = cacheMode;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public void setClusterConfig(String clusterConfig) {
		this.clusterConfig = clusterConfig;
	}

	@Override
	public String toString() {
		return "Configuration[isolationLevel=" + isolationLevel + ", transactionManagerLookupClass="
				+ transactionManagerLookupClass + ", stateRetrievalTimeout=" + stateRetrievalTimeout + ", syncReplTimeout="
				+ syncReplTimeout + ", lockAcquisitionTimeout=" + lockAcquisitionTimeout + ", cacheMode=" + cacheMode
				+ ", clusterName=" + clusterName + ", clusterConfig=" + clusterConfig + "]";
	}
}
