package com.peldelia.common.schedule.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The schedulers of the application by name. Names are kept in lower case, as the facades have
 * them, so any case finds the same scheduler. The "default" scheduler is always there.
 */
public class SchedulerCache {

	private static final Map<String, SchedulerFacade> schedulers = new ConcurrentHashMap<String, SchedulerFacade>();

	static {
		// Registered at class load; removeSchedulerInstance("default") removes it like any other.
		putSchedulerInstance(new SchedulerFacade("default"));
	}

	private SchedulerCache() {
	}

	public static String[] keys() {
		// A snapshot: schedulers added or removed later do not change the returned array.
		return schedulers.keySet().toArray(new String[0]);
	}

	/**
	 * @return the scheduler, or null when none has that name
	 */
	public static SchedulerFacade getSchedulerInstance(String schedulerName) {
		if (schedulerName == null) {
			return null;
		}
		return schedulers.get(schedulerName.toLowerCase());
	}

	public static void putSchedulerInstance(SchedulerFacade scheduler) {
		// A facade with the same lower-case name replaces the earlier one without shutting it
		// down; a null facade throws NullPointerException.
		schedulers.put(scheduler.getSchedulerName().toLowerCase(), scheduler);
	}

	public static void removeSchedulerInstance(String schedulerName) {
		if (schedulerName != null) {
			schedulers.remove(schedulerName.toLowerCase());
		}
	}
}
