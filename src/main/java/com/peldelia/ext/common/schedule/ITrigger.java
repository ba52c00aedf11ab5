package com.peldelia.ext.common.schedule;

import java.io.Serializable;

import org.quartz.Trigger;

/**
 * 调度触发器, wrapping a Quartz trigger.
 */
public interface ITrigger extends Serializable, Cloneable {

	/**
	 * A copy with its own Quartz trigger, so the scheduler may rename it.
	 */
	public ITrigger clone();

	/**
	 * Returns the wrapped Quartz trigger; clone gives a copy with its own trigger.
	 */
	public Trigger getTrigger();
}
