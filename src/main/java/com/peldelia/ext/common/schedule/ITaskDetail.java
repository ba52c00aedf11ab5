package com.peldelia.ext.common.schedule;

import java.io.Serializable;
import java.util.Map;

/**
 * 调度任务的详细信息; stored in the Quartz job data map, so it must serialize.
 */
public interface ITaskDetail extends Serializable, Cloneable {

	/**
	 * The task name, which is also the Quartz job name.
	 */
	public String getTaskName();

	/**
	 * A stateful task never runs concurrently with itself.
	 */
	public boolean isStateful();

	/**
	 * Extra entries for the Quartz job data map; never null.
	 */
	public Map<String, Object> getQuartzJobDataMap();

	/**
	 * The target: a class name for Java and Quartz tasks, a logic-flow or service name otherwise.
	 */
	public String getTargetName();

	/**
	 * Declared public so a copy can be taken through the interface; callers cast the returned
	 * Object back to ITaskDetail.
	 */
	public Object clone();
}
