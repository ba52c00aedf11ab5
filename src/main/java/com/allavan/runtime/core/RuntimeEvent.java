package com.allavan.runtime.core;

/**
 * Event handed to {@link IRuntimeListener}s on start and stop.
 */
public class RuntimeEvent {

	private final ApplicationContext applicationContext;

	/**
	 * RuntimeStarter builds one event at start and hands the same one to stop.
	 */
	public RuntimeEvent(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
}
