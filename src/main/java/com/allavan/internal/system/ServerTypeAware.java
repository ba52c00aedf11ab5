package com.allavan.internal.system;

/**
 * What differs between the application servers the platform runs in.
 */
public class ServerTypeAware {

	private final String jndiPrefix;

	/**
	 * Package-private, so only this package builds instances, as ServerTypeAwareManager does.
	 */
	ServerTypeAware(String jndiPrefix) {
		this.jndiPrefix = jndiPrefix;
	}

	/**
	 * The prefix put before JNDI names of resources ("" when names are used as they are).
	 */
	public String getJNDIPrefix() {
		return jndiPrefix;
	}
}
