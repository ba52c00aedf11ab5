package com.allavan.runtime.core;

/**
 * A part of the platform started and stopped with the runtime.
 */
public interface IRuntimeListener {

	void start(RuntimeEvent event);

	/**
	 * RuntimeStarter stops its listeners in the reverse of their start order.
	 */
	void stop(RuntimeEvent event);
}
