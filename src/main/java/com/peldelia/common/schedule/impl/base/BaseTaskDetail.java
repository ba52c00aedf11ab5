package com.peldelia.common.schedule.impl.base;

import com.peldelia.ext.common.schedule.ITaskDetail;

import java.util.HashMap;
import java.util.Map;

/**
 * Common part of the task details: what to run, with which arguments, and the extra job data.
 */
public abstract class BaseTaskDetail implements ITaskDetail {

	private static final long serialVersionUID = 5467203188203520447L;

	private String taskName;

	private String targetName;

	private Object[] targetArgs;

	private boolean stateful;

	/**
	 * This map is never null. It starts empty, and putQuartzJobDataMap always sets a new map.
	 */
	private Map<String, Object> quartzJobDataMap = new HashMap<String, Object>();

	protected BaseTaskDetail(String taskName, String targetName, Object[] targetArgs, boolean stateful) {
		this.taskName = taskName;
		this.targetName = targetName;
		this.targetArgs = targetArgs;
		this.stateful = stateful;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getTargetName() {
		return targetName;
	}

	public Object[] getTargetArgs() {
		return targetArgs;
	}

	public boolean isStateful() {
		return stateful;
	}

	public Map<String, Object> getQuartzJobDataMap() {
		return quartzJobDataMap;
	}

	/**
	 * Replaces the extra job data; null leaves it empty.
	 */
	public void putQuartzJobDataMap(Map<String, Object> map) {
		// A new map is made each time, so later changes to the caller's map do not reach this
		// detail.
		quartzJobDataMap = new HashMap<String, Object>();
		if (map != null) {
			quartzJobDataMap.putAll(map);
		}
	}

	/**
	 * No task listeners are kept by these details, so there is nothing to clear.
	 */
	public void clearTaskListener() {
	}

	/**
	 * The copy has its own argument array and job data map, so changing them leaves this detail
	 * as it is.
	 */
	public Object clone() {
		try {
			// super.clone copies the name, target and stateful flag as they are.
			BaseTaskDetail copy = (BaseTaskDetail) super.clone();
			// The array is copied shallowly, so the argument objects themselves stay shared with
			// this detail.
			copy.targetArgs = (targetArgs == null) ? null : targetArgs.clone();
			copy.quartzJobDataMap = new HashMap<String, Object>(quartzJobDataMap);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
