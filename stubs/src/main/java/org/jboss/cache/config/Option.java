/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.config;

/**
 * Per-invocation overrides.
 */
public class Option {

	private boolean cacheModeLocal;

	private boolean skipCacheStatusCheck;

	public boolean isCacheModeLocal() {
		return cacheModeLocal;
	}

	public void setCacheModeLocal(boolean cacheModeLocal) {
		this.cacheModeLocal = cacheModeLocal;
	}

	public boolean isSkipCacheStatusCheck() {
		return skipCacheStatusCheck;
	}

	public void setSkipCacheStatusCheck(boolean skipCacheStatusCheck) {
		this.skipCacheStatusCheck = skipCacheStatusCheck;
	}
}
