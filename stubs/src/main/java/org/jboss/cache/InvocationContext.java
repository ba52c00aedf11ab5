/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache;

import org.jboss.cache.config.Option;

/**
 * Per-thread invocation context carrying the option overrides of the calls made on the thread.
 */
public class InvocationContext {

	/**
	 * Kept for all later calls on the thread, unlike JBoss Cache, which resets options after each
	 * call.
	 */
	private final Option optionOverrides = new Option();

	public Option getOptionOverrides() {
		return optionOverrides;
	}
}
