/*
 * Quartz job that reads the task detail from the merged job data map and dispatches on its type. A
 * method task calls its class and method; a logic flow or service task calls invoke on the engine
 * class for that type, passing the target name and arguments. Any other detail names a Quartz job
 * class, which runs with the same context. Failures other than JobExecutionException are logged
 * with the task name and wrapped.
 */
package com.peldelia.common.schedule.impl;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.ClassUtil;
import com.peldelia.common.schedule.impl.base.BaseTaskDetail;
import com.peldelia.common.schedule.impl.base.LogicflowTaskDetail;
import com.peldelia.common.schedule.impl.base.MethodInvokerHelper;
import com.peldelia.common.schedule.impl.base.MethodTaskDetail;
import com.peldelia.common.schedule.impl.base.SCAServiceTaskDetail;
import com.peldelia.ext.common.schedule.ITaskDetail;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job behind every task: runs what the task detail stored under
 * {@link SchedulerFacade#TASK_DETAIL_KEY} names.
 */
public class TaskExecuteJob implements Job {

	private static Logger log = TraceLoggerFactory.getLogger(TaskExecuteJob.class);

	/**
	 * Logic flows and services are run by their engines, which are called by name.
	 */
	static final String LOGICFLOW_ENGINE = "com.peldelia.ext.engine.logicflow.LogicflowEngine";

	static final String SERVICE_ENGINE = "com.peldelia.ext.engine.sca.ServiceEngine";

	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The merged map joins the job's data with the trigger's, so the detail may come from
		// either. A missing or foreign object fails the run.
		Object detail = context.getMergedJobDataMap().get(SchedulerFacade.TASK_DETAIL_KEY);
		if (!(detail instanceof ITaskDetail)) {
			throw new JobExecutionException("No task detail in job " + context.getJobDetail().getFullName());
		}
		ITaskDetail taskDetail = (ITaskDetail) detail;
		try {
			if (taskDetail instanceof MethodTaskDetail) {
				MethodTaskDetail methodDetail = (MethodTaskDetail) taskDetail;
				MethodInvokerHelper.invoke(methodDetail.getTargetName(), methodDetail.getMethodName(), methodDetail.getTargetArgs());
			} else if (taskDetail instanceof LogicflowTaskDetail || taskDetail instanceof SCAServiceTaskDetail) {
				String engine = taskDetail instanceof LogicflowTaskDetail ? LOGICFLOW_ENGINE : SERVICE_ENGINE;
				BaseTaskDetail engineDetail = (BaseTaskDetail) taskDetail;
				// The engine's invoke gets two arguments, for example a logic flow name and its
				// argument array.
				MethodInvokerHelper.invoke(engine, "invoke", new Object[] { engineDetail.getTargetName(), engineDetail.getTargetArgs() });
			} else {
				// Any other detail names a Quartz job class, which runs with this context.
				Class<?> jobClass = ClassUtil.getClass(null, taskDetail.getTargetName());
				// Checked before instantiation, so a wrong class gives an error that names the
				// task rather than a ClassCastException. newInstance needs an accessible no-arg
				// constructor.
				if (!Job.class.isAssignableFrom(jobClass)) {
					throw new JobExecutionException("Task [" + taskDetail.getTaskName() + "] target " + taskDetail.getTargetName() + " is not a Quartz job");
				}
				((Job) jobClass.newInstance()).execute(context);
			}
		} catch (JobExecutionException e) {
			// Rethrown as is, so that the general catch below does not log and wrap it a second
			// time.
			throw e;
		} catch (Exception e) {
			log.error("Task [task={0}] execute error!", new Object[] { taskDetail.getTaskName() }, e);
			throw new JobExecutionException(e);
		}
	}
}
