/*
 * Exposes scheduler and task management through the ScheduleManagerMBean interface and forwards
 * most calls to the SchedulerFacade cached under the given name in SchedulerCache. Starting and
 * stopping go through the ScheduleMonitor singleton instead, and data source checks go through
 * QuartzTableHelper. No state is held here: each method looks up its target on every call, so
 * changes that AppScheduleConfigHandler.toLoad makes to the cache show up at once.
 */
package com.allavan.common.schedule.mbean;

import com.allavan.system.utility.StringUtil;
import com.peldelia.common.schedule.impl.QuartzTableHelper;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.monitor.ScheduleMonitor;
import com.peldelia.ext.common.schedule.ITaskDetail;
import com.peldelia.ext.common.schedule.ITrigger;
import com.peldelia.ext.common.schedule.ScheduleRuntimeException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;

/**
 *  ScheduleManagerMBean接口的实现类.<br>
 *  1.获得全部调度器的名称<br>
 *  2.查看调度器是否启动<br>
 *  3.启动调度器<br>
 *  4.停止调度器
 *  5.启动调度器[默认调度器]<br>
 *  6.停止调度器[默认调度器]<br>
 *  7.获得调度器的数据源<br>
 *  8.校验数据源<br>
 *  9.判断数据源是否正确
 *  10.添加任务<br>
 *  11.增加触发器<br>
 *  12.添加任务<br>
 *  13.添加任务<br>
 *  14.添加任务<br>
 *  15.修改任务的触发器<br>
 *  16.修改任务触发器<br>
 *  17.修改任务触发器<br>
 *  18.删除任务<br>
 *  19.删除全部任务<br>
 *  20.获得全部任务名称<br>
 *  21.暂停指定任务<br>
 *  22.暂停全部任务<br>
 *  23.恢复任务<br>
 *  24.恢复任务<br>
 *  25.获得指定状态的任务<br>
 *  26.获得指定任务的详细信息<br>
 *  27.获得所有的任务详细信息<br>
 */
public class ScheduleManager implements ScheduleManagerMBean {
	
    /**
     * @see ScheduleManagerMBean#getAllSchedulers()
     */
	public String[] getAllSchedulers(){
		// Lists the names currently held in SchedulerCache, including those registered by
		// AppScheduleConfigHandler.toLoad.
		return SchedulerCache.keys();
	}

    /**
     * @see ScheduleManagerMBean#schedulerStarted(String schedulerName)
     */
	public boolean schedulerStarted(String schedulerName){
		return SchedulerCache.getSchedulerInstance(schedulerName).isStarted();
	}
	
	
	
    /**
     * @see ScheduleManagerMBean#startScheduler(String schedulerName)
     */
	public boolean startScheduler(String schedulerName){
		// The scheduler name is not used; the call starts the ScheduleMonitor as a whole and
		// returns its result.
		return ScheduleMonitor.getInstance().start();
		
	}
	

    /**
     * @see ScheduleManagerMBean#stopScheduler(String schedulerName)
     */
	public boolean stopScheduler(String schedulerName){
		// As with starting, the name is not used and the whole ScheduleMonitor is stopped.
		return ScheduleMonitor.getInstance().stop();
	}
	

    /**
     * @see ScheduleManagerMBean#startScheduler()
     */
	public boolean startScheduler(){
		// Passes "default", which startScheduler(String) then ignores, so this behaves the same as
		// any named start.
		return startScheduler("default");
	}
	

    /**
     * @see ScheduleManagerMBean#stopScheduler()
     */
	public boolean stopScheduler(){
		return stopScheduler("default");
	}
	

    /**
     * @see ScheduleManagerMBean#dataSourceName(String)
     */
    public String dataSourceName(String schedulerName) {
        return SchedulerCache.getSchedulerInstance(schedulerName).getDatasourceName();
    }
    
    /**
     * @see ScheduleManagerMBean#validateDataSource(String)
     */
    public boolean validateDataSource(String schedulerName){
		// A scheduler with no data source name counts as valid, because isDataSourceAvailable
		// returns true for a blank name.
		return isDataSourceAvailable(dataSourceName(schedulerName));
	}
    
	/**
	 * @see ScheduleManagerMBean#isDataSourceAvailable(String)
	 */
    public boolean isDataSourceAvailable(String datasourceName){
		// A blank name needs no check and counts as available.
		if(StringUtil.isNullOrBlank(datasourceName)){
			return true;
		}
		Connection conn = null;
		try {
			// Any exception from the check means unavailable. A returned connection serves only to
			// prove the source works and is closed in finally, with close errors ignored. For
			// example, a name whose check throws gives false, and a name whose check returns
			// normally gives true.
			conn = QuartzTableHelper.checkDatasource(datasourceName);
		} catch (Exception e) {
			return false;
		}finally{
			try{
			if(conn != null) {
				conn.close();
			}
			}catch(Exception e){}
		}
		
		return true;
	}
	
	
    /**
     * @see ScheduleManagerMBean#addTask(String, ITaskDetail)
     */
    public void addTask(String schedulerName,ITaskDetail taskDetail) throws ScheduleRuntimeException{
    	// Each task method below looks up the named facade on every call and forwards its
    	// arguments unchanged, so the name must already be present in SchedulerCache.
    	SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail);
    }
    

    /**
     * @see ScheduleManagerMBean#addTrigger(String, String, ITrigger[])
     */
    public void addTrigger(String schedulerName,String taskName,ITrigger[] triggers) throws ScheduleRuntimeException{
    	// Adds triggers to a task that is named rather than passed as an ITaskDetail.
    	SchedulerCache.getSchedulerInstance(schedulerName).addTrigger(taskName, triggers);
    }
    

    /**
     * @see ScheduleManagerMBean#addTask(String, ITaskDetail, ITrigger)
     */
    public void addTask(String schedulerName,ITaskDetail taskDetail,ITrigger trigger) throws ScheduleRuntimeException{
    	SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail,trigger);
    }
    
    
    /**
     * @see ScheduleManagerMBean#addTask(String, ITaskDetail, ITrigger[])
     */
    public void addTask(String schedulerName,ITaskDetail taskDetail,ITrigger[] triggers) throws ScheduleRuntimeException{
    	SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail,triggers);
    }
    

    /**
     * @see ScheduleManagerMBean#addTask(String, ITaskDetail, ITrigger[], boolean, boolean)
     */
    public void addTask(String schedulerName,ITaskDetail taskDetail,ITrigger[] triggers,boolean isReplace,boolean isLanchingAtOnce) throws ScheduleRuntimeException{
    	// isReplace and isLanchingAtOnce are forwarded in that order to the facade's five-argument
    	// addTask.
    	SchedulerCache.getSchedulerInstance(schedulerName).addTask(taskDetail,triggers,isReplace,isLanchingAtOnce);
    }
    
    /**
     * @see ScheduleManagerMBean#updateTask(String, String, ITrigger)
     */
    public void updateTask(String schedulerName,String taskName,ITrigger trigger) throws ScheduleRuntimeException{
    	// The single-trigger, trigger-array and trigger-array-with-flag updates map one to one
    	// onto the facade's updateTask overloads.
    	SchedulerCache.getSchedulerInstance(schedulerName).updateTask(taskName, trigger);
    }
    

    /**
     * @see ScheduleManagerMBean#updateTask(String, String, ITrigger[])
     */
    public void updateTask(String schedulerName,String taskName,ITrigger[] triggers) throws ScheduleRuntimeException{
    	SchedulerCache.getSchedulerInstance(schedulerName).updateTask(taskName, triggers);
    }
    

    /**
     * @see ScheduleManagerMBean#updateTask(String, String, ITrigger[], boolean)
     */
    public void updateTask(String schedulerName,String taskName,ITrigger[] triggers,boolean isLanchingAtOnce) throws ScheduleRuntimeException{
    	SchedulerCache.getSchedulerInstance(schedulerName).updateTask(taskName, triggers,isLanchingAtOnce);
    }
    

    /**
     * @see ScheduleManagerMBean#deleteTask(String, String)
     */
    public void deleteTask(String schedulerName,String taskName)
            throws ScheduleRuntimeException {
    	SchedulerCache.getSchedulerInstance(schedulerName).deleteTask(taskName);
    }
    

    /**
     * @see ScheduleManagerMBean#deleteTask(String)
     */
    public void deleteTask(String schedulerName)
            throws ScheduleRuntimeException{
    	// No task name is passed, so the facade's no-argument deleteTask is called instead of the
    	// named one.
    	SchedulerCache.getSchedulerInstance(schedulerName).deleteTask();
    }
    

    /**
     * @see ScheduleManagerMBean#allTaskNames(String)
     */
    public String[] allTaskNames(String schedulerName) throws ScheduleRuntimeException{
    	// Returns whatever array the facade builds; nothing is filtered here.
    	return SchedulerCache.getSchedulerInstance(schedulerName).getAllTaskName();
    }
    
    /**
     * @see ScheduleManagerMBean#pauseTask(String, String)
     */
    public void pauseTask(String schedulerName,String taskName) throws ScheduleRuntimeException{
    	SchedulerCache.getSchedulerInstance(schedulerName).pauseTask(taskName);
    }
    

    /**
     * @see ScheduleManagerMBean#pauseTask(String)
     */
    public void pauseTask(String schedulerName) throws SchedulerException{
    	// Unlike the other task methods, this one declares Quartz's checked SchedulerException, so
    	// callers must catch or declare it.
    	SchedulerCache.getSchedulerInstance(schedulerName).pauseTask();
    }
    

    /**
     * @see ScheduleManagerMBean#resumeTask(String, String)
     */
    public void resumeTask(String schedulerName,String taskName) throws ScheduleRuntimeException{
    	SchedulerCache.getSchedulerInstance(schedulerName).resumeTask(taskName);
    }
    

    /**
     * @see ScheduleManagerMBean#resumeTask(String)
     */
    public void resumeTask(String schedulerName) throws ScheduleRuntimeException{
    	// Forwards to the facade's no-argument resumeTask, the counterpart of pauseTask(String).
    	SchedulerCache.getSchedulerInstance(schedulerName).resumeTask();
    }
    

    /**
     * @see ScheduleManagerMBean#stateTaskNames(String, int)
     */
    public String[] stateTaskNames(String schedulerName,int state){
    	// The state code is passed through as given; no range check is made here.
    	return SchedulerCache.getSchedulerInstance(schedulerName).getStateTaskNames(state);
    }
    

    /**
     * @see ScheduleManagerMBean#taskDetail(String, String)
     */
    public Map<String, Object> taskDetail(String schedulerName,String taskName){
    	// Always passes false as the facade's second argument.
    	return SchedulerCache.getSchedulerInstance(schedulerName).getTaskDetail(taskName, false);
    }
    

    /**
     * @see ScheduleManagerMBean#allTaskDetails(String)
     */
    public List<Map<String, Object>> allTaskDetails(String schedulerName){
    	// Passes the same false flag that taskDetail uses.
    	return SchedulerCache.getSchedulerInstance(schedulerName).getAllTaskDetail(false);
    }
    
	
}
