/*
 * Declares a management interface over named schedulers: querying them, starting or stopping them
 * one at a time or all together, checking their data sources, and adding, updating, pausing,
 * resuming and deleting tasks with their triggers. Task operations take the scheduler name first,
 * and most declare ScheduleRuntimeException. The scheduler-wide pauseTask instead declares
 * Quartz's SchedulerException.
 */
package com.allavan.common.schedule.mbean;

import com.peldelia.ext.common.schedule.ITaskDetail;
import com.peldelia.ext.common.schedule.ITrigger;
import com.peldelia.ext.common.schedule.ScheduleRuntimeException;

import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;

/**
 * 调度管理MBean: the schedulers of the application and their tasks, by scheduler name.
 */
public interface ScheduleManagerMBean {

	public String[] getAllSchedulers();

	public boolean schedulerStarted(String schedulerName);

	public boolean startScheduler(String schedulerName);

	public boolean stopScheduler(String schedulerName);

	/**
	 * The no-argument start and stop forms take no scheduler name, unlike the named forms above.
	 */
	public boolean startScheduler();

	public boolean stopScheduler();

	public String dataSourceName(String schedulerName);

	public boolean validateDataSource(String schedulerName);

	public boolean isDataSourceAvailable(String datasourceName);

	public void addTask(String schedulerName, ITaskDetail taskDetail) throws ScheduleRuntimeException;

	public void addTrigger(String schedulerName, String taskName, ITrigger[] triggers) throws ScheduleRuntimeException;

	public void addTask(String schedulerName, ITaskDetail taskDetail, ITrigger trigger) throws ScheduleRuntimeException;

	public void addTask(String schedulerName, ITaskDetail taskDetail, ITrigger[] triggers) throws ScheduleRuntimeException;

	/**
	 * This is the fullest addTask form. The shorter overloads leave out the triggers array or the
	 * isReplace and isLanchingAtOnce flags.
	 */
	public void addTask(String schedulerName, ITaskDetail taskDetail, ITrigger[] triggers, boolean isReplace, boolean isLanchingAtOnce) throws ScheduleRuntimeException;

	public void updateTask(String schedulerName, String taskName, ITrigger trigger) throws ScheduleRuntimeException;

	public void updateTask(String schedulerName, String taskName, ITrigger[] triggers) throws ScheduleRuntimeException;

	public void updateTask(String schedulerName, String taskName, ITrigger[] triggers, boolean isLanchingAtOnce) throws ScheduleRuntimeException;

	public void deleteTask(String schedulerName, String taskName) throws ScheduleRuntimeException;

	/**
	 * Takes only the scheduler name, unlike the two-argument form that names a single task.
	 */
	public void deleteTask(String schedulerName) throws ScheduleRuntimeException;

	public String[] allTaskNames(String schedulerName) throws ScheduleRuntimeException;

	public void pauseTask(String schedulerName, String taskName) throws ScheduleRuntimeException;

	public void pauseTask(String schedulerName) throws SchedulerException;

	public void resumeTask(String schedulerName, String taskName) throws ScheduleRuntimeException;

	public void resumeTask(String schedulerName) throws ScheduleRuntimeException;

	/**
	 * The state is a plain int code, and this interface defines no values for it.
	 */
	public String[] stateTaskNames(String schedulerName, int state);

	public Map<String, Object> taskDetail(String schedulerName, String taskName);

	public List<Map<String, Object>> allTaskDetails(String schedulerName);
}
