/*
 * Wraps one named Quartz scheduler. The constructor sets default properties and configure merges
 * overrides; the first call needing the scheduler copies them into a snapshot, picks the job store
 * and, for a database store, the table prefix and driver delegate, creates the tables, and builds
 * the factory. Tasks become durable jobs in one application-wide group, each carrying its task
 * detail in the job data map, and cloned triggers are renamed uniquely and attached to them.
 * Methods that change jobs begin a new transaction only when none is active, then commit or roll
 * back around the scheduler calls. Read methods report task names, states and details as maps
 * derived from trigger states.
 */
package com.peldelia.common.schedule.impl;

import com.allavan.common.config.mbean.SpecialMethod;
import com.allavan.common.transaction.ITransactionDefinition;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.TransactionManagerFactory;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.schedule.impl.base.BaseTaskDetail;
import com.peldelia.common.schedule.impl.base.LogicflowTaskDetail;
import com.peldelia.common.schedule.impl.base.MethodTaskDetail;
import com.peldelia.common.schedule.impl.base.SCAServiceTaskDetail;
import com.peldelia.common.schedule.impl.taskstore.InformixDelegate;
import com.peldelia.common.schedule.impl.taskstore.SqlServerDelegate;
import com.peldelia.common.schedule.impl.taskstore.SybaseDelegate;
import com.peldelia.ext.common.schedule.ExceptionConstant;
import com.peldelia.ext.common.schedule.ITaskDetail;
import com.peldelia.ext.common.schedule.ITrigger;
import com.peldelia.ext.common.schedule.ScheduleRuntimeException;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.jdbcjobstore.DB2v6Delegate;
import org.quartz.impl.jdbcjobstore.DB2v7Delegate;
import org.quartz.impl.jdbcjobstore.DB2v8Delegate;
import org.quartz.impl.jdbcjobstore.JobStoreSupport;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;

/**
 * The factory and both property sets belong to each instance, while the job group name and the
 * trigger name counter are static and shared by every instance.
 */
public class SchedulerFacade {

	/**
	 * Shared by all instances; used for error reporting before exceptions are wrapped and
	 * rethrown.
	 */
	private static Logger log = TraceLoggerFactory.getLogger(SchedulerFacade.class);

	/**
	 * 任务的状态。正常状态。
	 */
	public static final int STATE_NORMAL = 0; // 正常状态。
	/**
	 * 任务的状态。暂停状态。
	 */
	public static final int STATE_PAUSED = 1; // 暂停状态。
	/**
	 * 任务的状态。完成状态。
	 */
	public static final int STATE_COMPLETE = 2; // 已经完成。
	/**
	 * 任务的状态。错误状态。
	 */
	public static final int STATE_ERROR = 3; // 错误状态。

	/**
	 * 任务的类别。SCA 服务类别。
	 */
	public static final int TASK_TYPE_SERVICE = 1; // SCA 服务类别。
	/**
	 * 任务的类别。BPS 逻辑流类别。
	 */
	public static final int TASK_TYPE_LOGICFLOW = 2; // BPS 逻辑流类别。
	/**
	 * 任务的类别。Java 类别。
	 */
	public static final int TASK_TYPE_JAVA = 3; // Java类别。
	/**
	 * 任务的类别。Quartz 类别。
	 */
	public static final int TASK_TYPE_QUARTZ = 4; // Quartz 类别。
	/**
	 * 任务的类别。其它类别。
	 */
	public static final int TASK_TYPE_OTHER = 5; // 其它类别。

	/**
	 * toJobDetail stores the task detail under this key and getTaskDetail reads it back; the
	 * task's own Quartz data map is copied in after it, so an entry there with the same key
	 * replaces the stored detail.
	 */
	public static final String TASK_DETAIL_KEY = "__task_detail_info";

	/**
	 * Trigger任务的名称前缀
	 */
	private static final String EOS_TRIGGER_NAME_PREFIX = "eos:trigger:";

	/**
	 * EOS Job 的分组名称
	 */
	private static final String EOS_JOB_GROUP_NAME;

	/**
	 * Read once when the class loads, so every instance in the application shares one job group.
	 */
	private static final String appName = ApplicationContext.getInstance().getAppName();

	static {
		// A null application name yields the suffix "default"; an application named "crm" gives
		// the group "eos:group:crm".
		EOS_JOB_GROUP_NAME = "eos:group:" + (appName == null ? "default" : appName);
	}

	/**
	 * Builds the unique part of each trigger name from the current time in milliseconds followed
	 * by the counter; with time 123 and counter 4 the result is "1234", and the counter then
	 * becomes 5.
	 */
	private static synchronized String getNext() {
		// The method is static and synchronized, so callers from different instances never read
		// the same counter value.
		return new StringBuffer().append(System.currentTimeMillis()).append(uniquiueId++).toString();
	}

	/**
	 * Never reset; incremented only by getNext.
	 */
	private static long uniquiueId = 0;

	/**
	 * Properties as configured; configure keeps changing these, but they reach Quartz only when a
	 * factory is next built.
	 */
	private Properties	schedulerProp		= new Properties();
	/**
	 * Snapshot actually handed to Quartz, including the store class, prefix and delegate chosen in
	 * createSchedulerFactory; it stays empty until the first build, so the getters fall back to
	 * schedulerProp meanwhile.
	 */
	private Properties	schedulerPropTrue	= new Properties();
	/**
	 * Null until the first getSchedulerInstance call and again after stop, which is how isStarted
	 * and stop tell whether a scheduler exists.
	 */
	private StdSchedulerFactory sf;
	private String		schedulerName		= null;

	public String getSchedulerName() {
		return schedulerName;
	}

	/**
	 * 创建时不启动scheduler,只设定默认配置
	 * 
	 * @param schedulerName
	 *            多实例必须指定schedulerName,否则会使用默认的scheduler
	 */
	public SchedulerFacade(String schedulerName) {
		// A null name, or any spelling of "default" with surrounding spaces, maps to the single
		// default scheduler.
		if (schedulerName == null || schedulerName.trim().equalsIgnoreCase("default")) {
			schedulerName = "default";
		}

		// Lowercasing makes names that differ only in case share one Quartz instance name and one
		// table prefix.
		schedulerName = (schedulerName != null) ? schedulerName.toLowerCase() : schedulerName;

		this.schedulerName = schedulerName;

		/*
		 * ---------------默认配置-------------------------------------
		 */
		schedulerProp.setProperty("org.quartz.scheduler.instanceName", schedulerName);
		// AUTO lets Quartz generate a distinct instance id per node, which clustered stores need.
		schedulerProp.setProperty("org.quartz.scheduler.instanceId", "AUTO");
		schedulerProp.setProperty("org.quartz.scheduler.rmi.export", "false");
		schedulerProp.setProperty("org.quartz.scheduler.rmi.proxy", "false");
		schedulerProp.setProperty("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");

		// A pool of 10 threads at normal priority runs jobs; inheriting the context class loader
		// lets jobs load application classes.
		schedulerProp.setProperty("org.quartz.threadPool.class", SimpleThreadPool.class.getName());
		schedulerProp.setProperty("org.quartz.threadPool.threadCount", "10");
		schedulerProp.setProperty("org.quartz.threadPool.threadPriority", "5");
		schedulerProp.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");

		// In-memory store by default; it is also forced later whenever no datasource is set.
		schedulerProp.setProperty("org.quartz.jobStore.class", RAMJobStore.class.getName());

		// A trigger firing more than 60000 ms (one minute) late is treated as misfired.
		schedulerProp.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
	}

	/**
	 * 设定quartz属性。<br>
	 * 
	 * @param schedulerConfigProp
	 */
	public void configure(Map<String, String> schedulerConfigProp) {
		// Keys given here override the defaults, but they take effect only for a factory built
		// afterwards, that is before first use or after stop.
		schedulerProp.putAll(schedulerConfigProp);
	}

	/**
	 * 启动scheduler
	 * 
	 * @return
	 */
	public boolean start() {
		// Already running: nothing to do, and true is still returned.
		if (isStarted())
			return true;

		try {
			// Same monitor as the synchronized getSchedulerInstance, so start never races a
			// factory build or a stop.
			synchronized (this) {
				getSchedulerInstance().start();
			}
			return true;
		} catch (SchedulerException e) {
			log.error("Scheduler startup error!", e);
			return false;
		}
	}

	/**
	 * 关闭scheduler,但不会删除残留的quartz的数据库表
	 * 
	 * @see #stop(boolean)
	 * @return
	 */
	public boolean stop() {
		// Keeps the Quartz tables and their stored jobs for the next start.
		return stop(false);
	}

	/**
	 * 关闭scheduler
	 * 
	 * @param isDestroyTable
	 *            true表示同时删除quartz的调度数据库残留表 ，false表示不删除
	 * @return
	 */
	public boolean stop(boolean isDestroyTable) {
		try {
			// A created but unstarted scheduler is shut down too, so its threads end and a
			// later use builds a fresh one from the current properties.
			if (sf != null) {
				// Checked again under the lock because another thread may have stopped the
				// scheduler between the two checks.
				synchronized (this) {
					if (sf != null) {
						sf.getScheduler().shutdown();
						// Clearing the factory makes isStarted false and forces the next
						// getSchedulerInstance to rebuild from the current schedulerProp.
						sf = null;
					}
				}
			}

			// Tables are dropped only after shutdown, because destroyQuartzDatabaseTable refuses
			// to run while the scheduler reports started.
			if (isDestroyTable) {
				destroyQuartzDatabaseTable();
			}

			return true;
		} catch (Throwable e) {
			log.error("Scheduler stop error!", e);
			return false;
		}
	}

	/**
	 * 获取Quartz表的名称前缀
	 * 
	 * @return
	 */
	private String getQuartzTablePrefix() {
		// Before the first build the prefix comes only from configured properties and is null
		// unless set there; afterwards it is the prefix computed in createSchedulerFactory.
		if (schedulerPropTrue.isEmpty()) {
			return schedulerProp.getProperty("org.quartz.jobStore.tablePrefix");
		}

		return schedulerPropTrue.getProperty("org.quartz.jobStore.tablePrefix");
	}

	/**
	 * 销毁调度器的 quartz 残留数据表，调度器仍在运行时抛出异常
	 * 
	 * @throws Throwable
	 */
	private void destroyQuartzDatabaseTable() throws Throwable {
		// Dropping tables under a live scheduler is rejected by throwing; stop catches this and
		// returns false.
		if (isStarted()) {
			throw new SchedulerException("Scheduler is running, can not destroy quartz database table!");
		}

		// Uses the same datasource and prefix lookups as the running configuration, so it drops
		// the tables this scheduler created.
		QuartzTableHelper.dropQuratzTable(getDatasourceName(), getQuartzTablePrefix());
	}

	/**
	 * 判断调度器是否已经启动
	 * 
	 * @return
	 */
	public boolean isStarted() {
		synchronized (this) {
			if (sf != null) {
				try {
					// The metadata reports both flags; a scheduler that was started and then shut
					// down has both true and counts as not started.
					SchedulerMetaData md = sf.getScheduler().getMetaData();
					return (md.isStarted() && !md.isShutdown());
				} catch (SchedulerException e) {
					// ignore
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * 判断调度器是否采用集群模式
	 * 
	 * @return
	 */
	public boolean isClustered() {
		// Reads the snapshot once it exists so the answer matches what Quartz was given; only
		// "true" in any case returns true, and null or other text returns false.
		String isClustered = null;
		if (schedulerPropTrue.isEmpty()) {
			isClustered = schedulerProp.getProperty("org.quartz.jobStore.isClustered");
		} else {
			isClustered = schedulerPropTrue.getProperty("org.quartz.jobStore.isClustered");
		}

		if ("true".equalsIgnoreCase(isClustered))
			return true;

		return false;
	}

	/**
	 * 获取调度器的数据源定义名称
	 * 
	 * @return
	 */
	public String getDatasourceName() {
		// Null or blank here means createSchedulerFactory chose the in-memory store.
		if (schedulerPropTrue.isEmpty()) {
			return schedulerProp.getProperty("org.quartz.jobStore.dataSource");
		}

		return schedulerPropTrue.getProperty("org.quartz.jobStore.dataSource");
	}

	/**
	 * 根据配置的属性信息生成一个调度器实例。
	 * 
	 * @return
	 * @throws SchedulerException
	 */
	public synchronized Scheduler getSchedulerInstance() throws SchedulerException {
		// Runs under this object's lock, which stop also holds, so sf is neither cleared nor used
		// half built in between. The effective properties are a snapshot of schedulerProp taken
		// when the factory is first built, so configure calls made after that have no effect until
		// stop clears the factory.
		if (sf == null) {
			// The second check under the snapshot lock keeps two builds from both clearing and
			// filling the snapshot.
			synchronized (schedulerPropTrue) {
				if (sf == null) {
					// Clearing first drops keys left from an earlier build, such as an old prefix
					// or delegate, before the fresh copy.
					schedulerPropTrue.clear();
					schedulerPropTrue.putAll(schedulerProp);

					sf = createSchedulerFactory(getSchedulerName(), schedulerPropTrue);
					// Asking for the scheduler now instantiates it under the lock, so
					// configuration errors surface in this call rather than later.
					sf.getScheduler(); // 先使 sf 初始化
				}
			}
		}

		// After the first build every caller gets the scheduler from the same factory until stop
		// clears it.
		return sf.getScheduler();
	}

	/**
	 * Its classAssignableFrom result decides below whether the database-store branch runs.
	 */
	private static final SpecialMethod	SPECIAL=new SpecialMethod();

	/**
	 * Static and works only on its arguments; it adds the store class, prefix, delegate and lock
	 * query to the passed snapshot, so the caller's snapshot reflects what Quartz received.
	 */
	private static StdSchedulerFactory createSchedulerFactory(String schedulerName, Properties schedulerPropTrue) throws SchedulerException{		
		/*
		 * ------------DataSource ---------------------
		 */
		String datasourceName = schedulerPropTrue.getProperty("org.quartz.jobStore.dataSource");
		// Without a datasource the in-memory store is forced, even when a database store class was
		// configured.
		if (StringUtil.isNullOrBlank(datasourceName)) {
			schedulerPropTrue.setProperty("org.quartz.jobStore.class", RAMJobStore.class.getName());
		}

		/*
		 * 当使用数据库存储时，创建 quartz 表
		 */
		if (SPECIAL.classAssignableFrom(schedulerPropTrue.getProperty("org.quartz.jobStore.class"), JobStoreSupport.class.getName())) {
			// The default scheduler uses a fixed prefix; any other name is cut to 10 characters
			// and followed by an underscore.
			String tablePrefix = null;
			if (schedulerName.equalsIgnoreCase("default")) {
				tablePrefix = "EOS_QRTZ_";
			} else {
				// The schedulerName here is the lowercased instance name; for example
				// "order-sync-job" becomes "order-sync", then "order-sync_", then "order_sync_"
				// after the hyphen replacement below.
				if (schedulerName.length() > 10) {
					schedulerName = schedulerName.substring(0, 10);
				}
				tablePrefix = StringUtil.concat(schedulerName, "_");
			}

			// Hyphens are replaced because they are not usable in plain SQL table names.
			tablePrefix = tablePrefix.replace('-', '_');
			schedulerPropTrue.put("org.quartz.jobStore.tablePrefix", tablePrefix);

			/*
			 * 创建 quartz 表
			 */
			try {
				Connection conn = null;
				try {
					// The connection is used only to read the database product name and major
					// version; the finally block closes it even when the database is rejected.
					conn = QuartzTableHelper.checkDatasource(datasourceName);

					String databaseProductName = QuartzTableHelper.getProductName(conn);
					int databaseMajorVersion = QuartzTableHelper.getMajorVersion(conn);
					// The product name is lowercased and matched by substring in this order, and
					// the first match decides the delegate; two branches keep the Quartz default
					// delegate.
					if (databaseProductName.toLowerCase().indexOf("db2") != -1) {
						// Major versions 6 and 7 get their own delegates; every other version,
						// older or newer, gets the v8 delegate.
						switch (databaseMajorVersion) {
							case 6:
								schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", DB2v6Delegate.class.getName());
								break;
							case 7:
								schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", DB2v7Delegate.class.getName());
								break;
							default:
								schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", DB2v8Delegate.class.getName());
								break;
						}
					} else if (databaseProductName.toLowerCase().indexOf("oracle") != -1) {
						// Oracle 不用设置 driverDelegateClass
					} else if (databaseProductName.toLowerCase().indexOf("sql server") != -1) {
						// Quartz replaces {0} with the table prefix; the row-lock hint makes
						// cluster nodes serialize on one row of the LOCKS table.
						schedulerPropTrue.put("org.quartz.jobStore.selectWithLockSQL", "SELECT * FROM {0}LOCKS WITH (ROWLOCK) WHERE LOCK_NAME = ? ");
						schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", SqlServerDelegate.class.getName());
					} else if (databaseProductName.toLowerCase().indexOf("informix") != -1) {
						schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", InformixDelegate.class.getName());
					} else if (databaseProductName.toLowerCase().indexOf("adaptive server enterprise") != -1) {
						// HOLDLOCK keeps the lock row locked until the transaction ends, serving
						// the same purpose as the row-lock query above.
						schedulerPropTrue.put("org.quartz.jobStore.selectWithLockSQL", "SELECT * FROM {0}LOCKS HOLDLOCK WHERE LOCK_NAME = ? ");
						schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", SybaseDelegate.class.getName());
					} else if (databaseProductName.toLowerCase().indexOf("sybase adaptive server iq") != -1) {
						schedulerPropTrue.put("org.quartz.jobStore.selectWithLockSQL", "SELECT * FROM {0}LOCKS WHERE LOCK_NAME = ? ");
						schedulerPropTrue.put("org.quartz.jobStore.driverDelegateClass", SybaseDelegate.class.getName());
					} else if (databaseProductName.toLowerCase().indexOf("mysql") != -1) {
						// mysql不用设置 driverDelegateClass
					} else {
						// An unrecognised product name aborts the build; the exception is wrapped
						// by the catch below like any other failure.
						throw new SchedulerException("not support this database " + databaseProductName);
					}
				} finally {
					if (conn != null) {
						conn.close();
					}
				}

				// Tables are created with the prefix computed above, after the probing connection
				// is closed.
				QuartzTableHelper.createQuartzTable(datasourceName, tablePrefix);
			} catch (Throwable e) {
				// Every failure, whether datasource, unsupported database or table creation,
				// reaches the caller as one SchedulerException, and no factory is returned.
				throw new SchedulerException("Create quartz table error", new Exception(e));
			}
		}
		
		// The factory receives the snapshot with all adjustments made above.
		return new StdSchedulerFactory(schedulerPropTrue);
	}

	/**
	 * 增加一个任务，但不给任务指定Trigger。<br>
	 * 
	 * @param taskDetail
	 *            待增加的任务详细信息。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void addTask(ITaskDetail taskDetail) throws ScheduleRuntimeException {
		try {
			// A job with no triggers stays stored because toJobDetail marks it durable; replace is
			// on, so an existing task with the same name is overwritten.
			addTask(toJobDetail(taskDetail), null, true, false, false);
		} catch (Exception e) {
			log.error("AddTask [task={0}] error!", new Object[] { taskDetail.getTaskName() }, e);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106090, e);
		}
	}

	/**
	 * 增加任务触发器Trigger。
	 * 
	 * @param taskName
	 *            调度任务的名称。
	 * @param triggers
	 *            待重新加入调度器的调度触发器。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void addTrigger(String taskName, ITrigger[] triggers) throws ScheduleRuntimeException {
		try {
			Scheduler sched = getSchedulerInstance();
			// The stored job is looked up again so triggers attach to it without changing its
			// detail.
			JobDetail jobDetail = sched.getJobDetail(taskName, EOS_JOB_GROUP_NAME);
			// Replace off with isExistedException false keeps the existing job and still attaches
			// the new triggers, which can fire immediately.
			addTask(jobDetail, triggers, false, false, true);
		} catch (Exception e) {
			log.error("ReSchedule [task={0}] error!", new Object[] { taskName }, e);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "reScheduleTask(String taskName, Trigger trigger)" }, e);
		}
	}

	/**
	 * 增加一个调度任务。若任务已有，任务自动被参数中的任务覆盖。<br>
	 * 
	 * @param taskDetail
	 *            待增加的任务详细信息（不能为空）。
	 * @param trigger
	 *            待增加的调度任务触发器（不能为空）。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void addTask(ITaskDetail taskDetail, ITrigger trigger) throws ScheduleRuntimeException {
		// A null argument is ignored silently; nothing is added and nothing is thrown.
		if (taskDetail == null || trigger == null) {
			return;
		}

		// Forwards to the array form, which replaces an existing task and lets its triggers fire
		// at once.
		addTask(taskDetail, new ITrigger[] { trigger });
	}

	/**
	 * 增加一个调度任务。
	 * 
	 * @param taskDetail
	 *            待增加的任务详细信息（不能为空）。
	 * @param triggers
	 *            待增加的调度任务触发器（不能为空，Trigger可以多个）。<br>
	 * 
	 *            若任务已有，任务自动被参数中的任务覆盖, 并立即启用
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void addTask(ITaskDetail taskDetail, ITrigger[] triggers) throws ScheduleRuntimeException {
		// A null array is ignored, while an empty array still stores the job with no triggers.
		if (taskDetail == null || triggers == null) {
			return;
		}

		// Replace is on and launch is immediate, matching the documented overwrite behaviour.
		addTask(taskDetail, triggers, true, true);
	}
	
	/**
	 * 增加一个调度任务。
	 * 
	 * @param taskDetail
	 *            待增加的任务详细信息（不能为空）。
	 * @param triggers
	 *            待增加的调度任务触发器（不能为空，Trigger可以多个）。<br>
	 */
	public void addTask(ITaskDetail taskDetail, ITrigger[] triggers, boolean isReplace, boolean isLanchingAtOnce)
			throws ScheduleRuntimeException {
		if (taskDetail == null || triggers == null) {
			return;
		}

		try {
			// isExistedException is true, so with isReplace false an existing task of the same
			// name makes this call fail.
			addTask(toJobDetail(taskDetail), triggers, isReplace, true, isLanchingAtOnce);
		} catch (Exception e) {
			log.error("AddTask [task={0}] error!", new Object[] { taskDetail.getTaskName() }, e);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106090, e);
		}
	}

	/**
	 * Converts a task detail into a Quartz job; a null task detail yields a job with only the
	 * group and durability set and no name.
	 */
	private static JobDetail toJobDetail(ITaskDetail taskDetail) {
		JobDetail jobdetail = new JobDetail();
		// Durable jobs stay in the store after their last trigger is removed or completes, which
		// addTask(ITaskDetail) and getTaskDetail rely on.
		jobdetail.setDurability(true);
		jobdetail.setGroup(EOS_JOB_GROUP_NAME);

		if (taskDetail != null) {
			// The task name is the job name, so task names must be unique within the application
			// group.
			jobdetail.setName(taskDetail.getTaskName());

			// The task's stateful flag selects which of the two job classes executes it.
			if (taskDetail.isStateful()) {
				jobdetail.setJobClass(StatefulTaskExecuteJob.class);
			} else {
				jobdetail.setJobClass(TaskExecuteJob.class);
			}

			// Stored first so getTaskDetail can classify the task; the following putAll copies the
			// task's own Quartz data alongside it.
			jobdetail.getJobDataMap().put(TASK_DETAIL_KEY, taskDetail);
			jobdetail.getJobDataMap().putAll(taskDetail.getQuartzJobDataMap());
		}

		return jobdetail;
	}

	private void addTask(JobDetail jobDetail, ITrigger[] triggers, boolean isReplace, boolean isExistedException, boolean isLanchingAtOnce) throws Exception {
		// The scheduler is obtained, and the factory built if needed, before any transaction
		// begins.
		Scheduler sched = getSchedulerInstance();
		ITransactionManager manager = newTxIfNecessary();

		try {
			// With replace off, Quartz refuses a job name that already exists.
			sched.addJob(jobDetail, isReplace);
		} catch (Exception e) {
			// When isExistedException is false, an existing job with replace off is kept and
			// triggers are still attached to it; any other failure of addJob is thrown.
			if (isExistedException || !(e instanceof ObjectAlreadyExistsException)) {
				rollbackTxIfNecessary(manager);
				throw e;
			}
		}

		// A null or empty trigger array skips trigger handling, and the job alone is committed.
		if (triggers != null && triggers.length != 0) {
			try {
				String jobName = jobDetail.getName();
				String jobGroup = jobDetail.getGroup();
				// Each job's triggers share a group made of job group and job name, for example
				// "eos:group:crm:report" for job "report".
				String triggerGroup = jobGroup + ":" + jobName;

				for (ITrigger eostrigger : triggers) {
					// Null entries in the array are skipped rather than rejected.
					if (eostrigger == null)
						continue;

					// The trigger comes from a clone of the caller's ITrigger, and its name, group
					// and job reference are then overwritten.
					org.quartz.Trigger trigger = eostrigger.clone().getTrigger();

					trigger.setGroup(triggerGroup);
					// The generated suffix keeps trigger names distinct across repeated adds and
					// across triggers of the same job.
					trigger.setName(EOS_TRIGGER_NAME_PREFIX + getNext());
					trigger.setJobName(jobName);
					trigger.setJobGroup(jobGroup);

					// The trigger references the job by name and group, so the job must already be
					// stored, which addJob above ensures.
					sched.scheduleJob(trigger);
				}

				// Pausing after scheduling holds every new trigger of the job until the task is
				// resumed, for example by resumeTask.
				if (!isLanchingAtOnce) {
					// 先暂停该job,延迟到start后再运行
					sched.pauseJob(jobName, jobGroup);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Rollback acts only on a transaction this call began; inside an outer transaction
				// the caller decides.
				rollbackTxIfNecessary(manager);
				throw e;
			}
			commitTxIfNecessary(manager);
		} else {
			commitTxIfNecessary(manager);
		}
	}

	/**
	 * 更新任务的触发器。
	 * 
	 * @param taskName
	 *            调度任务的名称(不能为空)。
	 * @param trigger
	 *            (不能为空)需要刷新到任务上的触发器。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void updateTask(String taskName, ITrigger trigger) throws ScheduleRuntimeException {
		// A null name or trigger is ignored without error.
		if (taskName == null || trigger == null) {
			return;
		}

		updateTask(taskName, new ITrigger[] { trigger });
	}

	/**
	 * 更新任务的触发器。
	 * 
	 * @param taskName
	 *            调度任务的名称(不能为空)。
	 * @param triggers
	 *            (不能为空)需要刷新到任务上的触发器（可以多个）。该任务上原有的触发器被删除。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void updateTask(String taskName, ITrigger[] triggers) throws ScheduleRuntimeException {
		// An empty array is ignored here too, so a task can never be updated to have no triggers.
		if (taskName == null || triggers == null || triggers.length == 0) {
			return;
		}

		// Triggers attached by an update fire at once unless the three-argument form is called
		// with false.
		updateTask(taskName, triggers, true);
	}

	public void updateTask(String taskName, ITrigger[] triggers, boolean isLanchingAtOnce) throws ScheduleRuntimeException {
		if (taskName == null || triggers == null || triggers.length == 0) {
			return;
		}
		
		// This method begins the transaction itself, so the nested addTask finds one active and
		// leaves commit and rollback to this method.
		ITransactionManager manager = newTxIfNecessary();

		try {
			Scheduler sched = getSchedulerInstance();

			// The job is read before deleteJob, which removes it and all its triggers; reversing
			// the order would lose the task detail.
			JobDetail jobDetail = sched.getJobDetail(taskName, EOS_JOB_GROUP_NAME);

			sched.deleteJob(taskName, EOS_JOB_GROUP_NAME);

			// Replace is on and the job was just deleted, so the re-add stores the same detail
			// with only the new triggers.
			addTask(jobDetail, triggers, true, false, isLanchingAtOnce);
		} catch (Exception e) {
			log.error("ReSchedule [task={0}] error!", new Object[] { taskName }, e);
			rollbackTxIfNecessary(manager);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "reScheduleTask(String taskName, Trigger trigger)" }, e);
		}

		commitTxIfNecessary(manager);
	}

	/**
	 * Returns the manager only when this call began a new transaction; null means there is no
	 * manager or a transaction is already active, and the commit and rollback helpers then do
	 * nothing.
	 */
	private ITransactionManager newTxIfNecessary() {
		ITransactionManager manager = TransactionManagerFactory.getTransactionManager();
		if (manager == null) {
			return null;
		}

		// An active transaction is joined instead of nested, so its owner controls the outcome.
		if (manager.getStatus() == ITransactionManager.Status.STATUS_NO_TRANSACTION) {
			manager.begin(ITransactionDefinition.PROPAGATION_REQUIRES_NEW);
			return manager;
		}

		return null;
	}

	private void rollbackTxIfNecessary(ITransactionManager manager) {
		if (manager != null) {
			manager.rollback();
		}
	}

	private void commitTxIfNecessary(ITransactionManager manager) {
		if (manager != null) {
			manager.commit();
		}
	}

	/**
	 * 从调度器中删除删除一个调度任务。这包括调度器中与该任务相关的所有触发器。
	 * 
	 * @param taskName
	 *            调度任务的名称。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void deleteTask(String taskName) throws ScheduleRuntimeException {
		// deleteJob also removes all triggers of the job; a name that is not found is not treated
		// as an error here.
		ITransactionManager manager = newTxIfNecessary();

		try {
			Scheduler sched = getSchedulerInstance();
			sched.deleteJob(taskName, EOS_JOB_GROUP_NAME);
		} catch (SchedulerException e) {
			log.error("deleteTask [task={0}] error!", new Object[] { taskName }, e);
			rollbackTxIfNecessary(manager);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "deleteTask(String taskName)" }, e);
		}

		commitTxIfNecessary(manager);
	}

	/**
	 * 删除全部调度任务
	 * 
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void deleteTask() throws ScheduleRuntimeException {
		ITransactionManager manager = newTxIfNecessary();

		try {
			Scheduler sched = getSchedulerInstance();

			// Only jobs in this application's group are listed and deleted, all within one
			// transaction.
			String[] jobNames = sched.getJobNames(EOS_JOB_GROUP_NAME);
			for (String jobName : jobNames) {
				sched.deleteJob(jobName, EOS_JOB_GROUP_NAME);
			}
		} catch (SchedulerException e) {
			log.error("deleteTask error!", e);
			rollbackTxIfNecessary(manager);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "deleteTask()" }, e);
		}

		commitTxIfNecessary(manager);
	}

	/**
	 * 获得所有任务名称。
	 * 
	 * @return 所有任务名称，字符串数组。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public String[] getAllTaskName() throws ScheduleRuntimeException {
		try {
			Scheduler sched = getSchedulerInstance();
			// Reads run without a transaction.
			return sched.getJobNames(EOS_JOB_GROUP_NAME);
		} catch (SchedulerException e) {
			log.error("getAllTaskName  error!", e);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "getAllTaskName()" }, e);
		}
	}

	/**
	 * 暂停某个任务
	 * 
	 * @param taskName
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void pauseTask(String taskName) throws ScheduleRuntimeException {
		ITransactionManager manager = newTxIfNecessary();

		try {
			Scheduler sched = getSchedulerInstance();
			// Pausing a job pauses all of its triggers; resumeTask undoes it.
			sched.pauseJob(taskName, EOS_JOB_GROUP_NAME);
		} catch (SchedulerException e) {
			log.error("pauseTask [task={0}] error!", new Object[] { taskName }, e);
			rollbackTxIfNecessary(manager);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "pauseTask(String taskName)" }, e);
		}

		commitTxIfNecessary(manager);
	}

	/**
	 * 暂停所有任务。
	 * 
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void pauseTask() throws SchedulerException {
		ITransactionManager manager = newTxIfNecessary();
		try {
			Scheduler sched = getSchedulerInstance();
			// Pauses every job in the application group at once.
			sched.pauseJobGroup(EOS_JOB_GROUP_NAME);
		} catch (SchedulerException e) {
			log.error("pauseTask error!", e);
			rollbackTxIfNecessary(manager);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "pauseTask()" }, e);
		}

		commitTxIfNecessary(manager);
	}

	/**
	 * 重新恢复执行某个任务。
	 * 
	 * @param taskName
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void resumeTask(String taskName) throws ScheduleRuntimeException {
		ITransactionManager manager = newTxIfNecessary();
		try {
			Scheduler sched = getSchedulerInstance();
			// Resumes the triggers of this one job, including triggers that addTask held paused.
			sched.resumeJob(taskName, EOS_JOB_GROUP_NAME);
		} catch (SchedulerException e) {
			log.error("resumeTask [task={0}] error!", new Object[] { taskName }, e);
			rollbackTxIfNecessary(manager);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "resumeTask(String taskName)" }, e);
		}

		commitTxIfNecessary(manager);
	}

	/**
	 * 重新恢复执行所有任务。
	 * 
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public void resumeTask() throws ScheduleRuntimeException {
		ITransactionManager manager = newTxIfNecessary();
		try {
			Scheduler sched = getSchedulerInstance();
			// Resumes every job in the group, including jobs added with isLanchingAtOnce false.
			sched.resumeJobGroup(EOS_JOB_GROUP_NAME);
		} catch (SchedulerException e) {
			log.error("resumeTask error!", e);
			rollbackTxIfNecessary(manager);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "resumeTask()" }, e);
		}

		commitTxIfNecessary(manager);
	}

	/**
	 * 获得处于特定状态下的任务名称。任务总数满足特定状态则满足条件.
	 * 
	 * @param state
	 *            任务状态
	 * @return 所有任务名称，字符串数组。
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public String[] getStateTaskNames(int state) {
		// Maps the facade's task state to the trigger states to search for; the facade constants
		// share their values with the Quartz trigger states they are compared to.
		int[] states = new int[0];
		switch (state) {
			case STATE_NORMAL: {
				// 正常状态同时包含阻塞(4)的触发器
				states = new int[] { org.quartz.Trigger.STATE_BLOCKED, STATE_NORMAL };
			}
				break;
			case STATE_PAUSED: {
				states = new int[] { STATE_PAUSED };
			}
				break;
			case STATE_COMPLETE: {
				states = new int[] { STATE_COMPLETE };
				// Completion needs every trigger of a job complete, so this is the only case that
				// uses all-match mode.
				return getStateTaskName(states, true).toArray(new String[0]);
			}
			case STATE_ERROR: {
				states = new int[] { STATE_ERROR };
			}
				break;
			default:
				// Any other value is passed through as a raw Quartz trigger state.
				states = new int[] { state };
				break;
		}

		return getStateTaskName(states, false).toArray(new String[0]);
	}

	/**
	 * Returns the jobs whose triggers match the states: in any-match mode at least one trigger
	 * must match, in all-match mode every trigger must.
	 */
	private Set<String> getStateTaskName(int[] states, boolean isAllSatisfy) throws ScheduleRuntimeException {
		Set<String> jobNameSet = new HashSet<String>();

		try {
			Scheduler sched = getSchedulerInstance();
			String[] jobNames = sched.getJobNames(EOS_JOB_GROUP_NAME);
			for (String jobName : jobNames) {
				org.quartz.Trigger[] triggers = sched.getTriggersOfJob(jobName, EOS_JOB_GROUP_NAME);

				// Jobs without triggers never match, although getTaskDetail reports such jobs as
				// complete.
				if (triggers.length > 0) {
					int satisfyCount = 0;

					for (org.quartz.Trigger trigger : triggers) {
						int jobState = sched.getTriggerState(trigger.getName(), trigger.getGroup());

						if (containState(states, jobState)) {
							satisfyCount++;
						} else {
							continue;
						}

						// Any-match mode stops at the first matching trigger; all-match mode keeps
						// counting.
						if (isAllSatisfy)
							continue;
						else
							break;
					}

					if (isAllSatisfy) {
						// With three triggers in states 2, 2 and 0, the count is 2 of 3, so the
						// job is left out of the complete list.
						if (satisfyCount == triggers.length) {
							jobNameSet.add(jobName);
						} else {
							continue;
						}
					} else {
						if (satisfyCount > 0) {
							jobNameSet.add(jobName);
						}
					}
				}
			}

			return jobNameSet;
		} catch (SchedulerException e) {
			log.error("getStateTaskName [states={0}] error!", new Object[] { states }, e);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "getStateTaskName(int state)" }, e);
		}
	}

	/**
	 * Linear scan; the state arrays hold at most two entries.
	 */
	private static boolean containState(int[] states, int jobState) {
		for (int state : states) {
			if (state == jobState) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 根据taskName 获取jobDetail 基本信息,（quartzJobDetail、taskName、taskDetail、taskType、isStateful、taskState、triggerList::map[triggerState、triggerType、repeatCount、repeatInterval、cronExpression
	 * 、startTime、endTime] ）
	 * 
	 * @param taskName
	 *            任务名称
	 * @return
	 */
	public Map<String, Object> getTaskDetail(String taskName) {
		// Returns the full detail, including the Quartz job and the stored task detail object.
		return getTaskDetail(taskName, true);
	}

	/**
	 * 根据taskName 获取jobDetail 基本信息,（quartzJobDetail、taskName、taskDetail、taskType、isStateful、taskState、triggerList::map[triggerState、triggerType、repeatCount、repeatInterval、cronExpression
	 * 、startTime、endTime] ）
	 * 
	 * @param taskName
	 *            任务名称
	 * @param isHeavy
	 *            是否需要完整返回taskDetailInfo(true), 还是只返回轻量级的taskDetailInfo(false)
	 * @return
	 */
	public Map<String, Object> getTaskDetail(String taskName, boolean isHeavy) {
		try {
			Scheduler sched = getSchedulerInstance();
			// A task name that is not found returns null rather than throwing.
			return getTaskDetail(sched, taskName, isHeavy);
		} catch (Exception e) {
			log.error("getTaskDetail [taskName={0}] error!", new Object[] { taskName }, e);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "getTaskDetailByName()" }, e);
		}
	}

	/**
	 * 获得所有任务详细信息
	 * 
	 * @return 所有任务详细信息
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public List<Map<String, Object>> getAllTaskDetail() {
		// Full detail for every task.
		return getAllTaskDetail(true);
	}

	/**
	 * 获取所有任务的 jobDetail 基本信息,内容同 {@link #getTaskDetail(String, boolean)}
	 * 
	 * @param isHeavy
	 *            是否需要完整返回taskDetailInfo(true), 还是只返回轻量级的taskDetailInfo(false)
	 * @return 所有任务详细信息
	 * @throws ScheduleRuntimeException
	 *             调度运行时异常。
	 */
	public List<Map<String, Object>> getAllTaskDetail(boolean isHeavy) {
		List<Map<String, Object>> taskList = new ArrayList<Map<String, Object>>();

		try {
			Scheduler sched = getSchedulerInstance();

			String[] taskNames = sched.getJobNames(EOS_JOB_GROUP_NAME);
			for (String taskName : taskNames) {
				// An entry is null when a listed job is no longer found by the time its detail is
				// read.
				taskList.add(getTaskDetail(sched, taskName, isHeavy));
			}

			return taskList;
		} catch (Exception e) {
			log.error("getAllTaskDetail error!", e);
			throw new ScheduleRuntimeException(ExceptionConstant.SCHEDULING_13106070, new String[] { "getAllTask()" }, e);
		}
	}

	private static Map<String, Object> getTaskDetail(Scheduler sched, String taskName, boolean isHeavy) throws SchedulerException {
		JobDetail detailJob = sched.getJobDetail(taskName, EOS_JOB_GROUP_NAME);
		// Null signals a missing task to both public callers.
		if (detailJob == null) {
			return null;
		}

		Map<String, Object> taskMap = new HashMap<String, Object>();

		if (isHeavy) {
			taskMap.put("quartzJobDetail", detailJob);
		}

		// taskName
		taskMap.put("taskName", taskName);

		// stateful
		taskMap.put("isStateful", detailJob.isStateful());

		// taskType and taskDetail
		JobDataMap jobDataMap = detailJob.getJobDataMap();
		Object taskDetail = jobDataMap.get(TASK_DETAIL_KEY);
		// The instanceof check also excludes null, so a job without a stored task detail gets no
		// taskType or taskDetail entry.
		if (taskDetail != null && taskDetail instanceof ITaskDetail) {
			// The three known detail classes are checked first; anything else is classified by
			// loading its target name as a class.
			if (taskDetail instanceof MethodTaskDetail) {
				taskMap.put("taskType", TASK_TYPE_JAVA);
			} else if (taskDetail instanceof LogicflowTaskDetail) {
				taskMap.put("taskType", TASK_TYPE_LOGICFLOW);
			} else if (taskDetail instanceof SCAServiceTaskDetail) {
				taskMap.put("taskType", TASK_TYPE_SERVICE);
			} else {
				Class<?> jobClass = null;
				try {
					// A target that cannot be loaded leaves jobClass null, and the task is
					// reported as other.
					jobClass = Class.forName(((ITaskDetail) taskDetail).getTargetName());
				} catch (Exception e) {
					// ignore
				}

				// A target class that implements Quartz Job marks the task as a Quartz task.
				if (jobClass != null && Job.class.isAssignableFrom(jobClass)) {
					taskMap.put("taskType", TASK_TYPE_QUARTZ);
				} else {
					taskMap.put("taskType", TASK_TYPE_OTHER);
				}
			}

			if (isHeavy) {
				taskMap.put("taskDetail", taskDetail);
			} else {
				// The light copy is a clone without the Quartz data map and listeners, and any
				// argument that is neither null nor Serializable is set to null.
				BaseTaskDetail simpleDetail = (BaseTaskDetail) ((ITaskDetail) taskDetail).clone();
				simpleDetail.putQuartzJobDataMap(null);
				simpleDetail.clearTaskListener();
				Object[] targetArgs = simpleDetail.getTargetArgs();
				if (targetArgs != null) {
					for (int i = 0; i < targetArgs.length; i++) {
						if (targetArgs[i] == null) {
							continue;
						}

						if (targetArgs[i].getClass().isPrimitive()) {
							continue;
						}

						if (targetArgs[i] instanceof Serializable) {
							continue;
						}

						targetArgs[i] = null;
					}
				}

				taskMap.put("taskDetail", simpleDetail);
			}
		}

		// triggerList and simpleTrigger repeatInterval and taskState
		int taskState = -100;
		// Counts triggers with no state or in complete state; if that matches the trigger count,
		// the task is reported complete.
		int completeCount = 0;
		List<Map<String, Object>> triggerList = new ArrayList<Map<String, Object>>();
		org.quartz.Trigger[] triggers = sched.getTriggersOfJob(taskName, EOS_JOB_GROUP_NAME);
		for (org.quartz.Trigger trigger : triggers) {
			Map<String, Object> triggerMap = new HashMap<String, Object>(); // 调度触发器的某些信息

			// The per-trigger state is read from the scheduler because the trigger object itself
			// does not carry it.
			int triggerState = sched.getTriggerState(trigger.getName(), trigger.getGroup());
			triggerMap.put("triggerState", triggerState); // 调度触发器状态
			if (trigger instanceof SimpleTrigger) {
				triggerMap.put("triggerType", 1); // 调度触发器类型

				SimpleTrigger simpleTrigger = (SimpleTrigger) trigger;
				// The repeat count becomes a number of runs: repeat count 3 means 4 runs, and
				// negative values, meaning repeat without limit, are kept unchanged.
				int count = simpleTrigger.getRepeatCount();
				if (count >= 0) { // 表示简单触发器的执行次数
					count++;
				}

				triggerMap.put("repeatCount", count);
				// Interval in milliseconds between repeats.
				triggerMap.put("repeatInterval", simpleTrigger.getRepeatInterval()); // 执行频率
			} else if (trigger instanceof CronTrigger) {
				// Cron triggers report their expression instead of a count and interval.
				triggerMap.put("triggerType", 2); // 调度触发器类型

				CronTrigger cronTrigger = (CronTrigger) trigger;
				triggerMap.put("cronExpression", cronTrigger.getCronExpression()); // 表达式
			} else {
				// Type 0 covers any trigger that is neither simple nor cron.
				triggerMap.put("triggerType", 0); // 调度触发器类型
			}
			triggerMap.put("startTime", trigger.getStartTime());
			triggerMap.put("endTime", trigger.getEndTime());

			triggerList.add(triggerMap);

			// 任务总的状态，由任务下各触发器的状态得出；-1 与完成状态计为已完成，4(阻塞)计为正常
			switch (triggerState) {
				// A trigger with no state (-1) and a complete trigger both count toward completion
				// and leave taskState unchanged.
				case org.quartz.Trigger.STATE_NONE:
				case STATE_COMPLETE:
					completeCount++;
					break;
				case STATE_NORMAL:
				case org.quartz.Trigger.STATE_BLOCKED:
					// Each non-complete trigger overwrites taskState, so the last one in the array
					// decides: triggers in normal then paused state give paused.
					taskState = STATE_NORMAL;
					break;
				case STATE_PAUSED:
					taskState = STATE_PAUSED;
					break;
				case STATE_ERROR:
					taskState = STATE_ERROR;
					break;
				default:
					taskState = triggerState;
					break;
			}
		}
		taskMap.put("triggerList", triggerList);

		// A durable job with no triggers left is reported as complete.
		if (triggers.length == 0) { // 表示没有触发器，就认为已经完成。
			taskMap.put("taskState", STATE_COMPLETE);
		} else {
			// -100 means no trigger changed the state, which happens only when every trigger is
			// complete or has no state.
			if (taskState != -100) {
				if (completeCount == triggers.length) { // 若所有任务都是已经完成的，则认为任务完成。
					taskMap.put("taskState", STATE_COMPLETE);
				} else {
					taskMap.put("taskState", taskState);
				}
			} else {
				// For example, triggers in states -1 and 2 leave taskState at -100, so the task is
				// reported complete.
				taskMap.put("taskState", STATE_COMPLETE); // 表示可能时间已经过了。
			}
		}

		// The map holds taskName, isStateful, triggerList and taskState, and taskType and
		// taskDetail when a task detail was stored.
		return taskMap;
	}
}
