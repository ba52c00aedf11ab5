/*
 * Converts the scheduler configuration module to and from a ScheduleConfigModel and applies the
 * model to the running Quartz schedulers. Only the first module is read and written. Each of its
 * groups is one scheduler, keyed by group name; its IsSchedulerStart and DataSouceName entries go
 * into typed fields and every other entry is kept as an extra property. toLoad turns the model
 * into Quartz properties, reconfigures or creates one SchedulerFacade per entry in SchedulerCache,
 * and stops and drops cached schedulers the model no longer lists. stop halts each scheduler named
 * in the model.
 */
package com.allavan.common.schedule.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.internal.system.domain.DomainManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.impl.SchedulerFacade;
import com.peldelia.common.schedule.impl.taskstore.DataSourceJobStoreCMT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.quartz.SchedulerException;

public class AppScheduleConfigHandler extends
		AbstractConfigurationHandler<ScheduleConfigModel> {

	private static Logger log = TraceLoggerFactory
			.getLogger(AppScheduleConfigHandler.class);

	/**
	 * 构造函数
	 * 
	 * @param configs
	 */
	public AppScheduleConfigHandler(Configuration[] configs) {
		super(configs);
	}

	/**
	 * 构造函数
	 * 
	 * @param fileLocations
	 */
	public AppScheduleConfigHandler(String[] fileLocations) {
		super(fileLocations);
	}

	/**
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModel(com.allavan.infra.config.Configuration.Module[])
	 */
	@Override
	public ScheduleConfigModel toModel(final Configuration.Module[] modules) {
		long begin = System.currentTimeMillis();
		log.debug("AppScheduleConfigHandler toModel begin.");

		ScheduleConfigModel model = new ScheduleConfigModel();
		Map<String, ScheduleConfigModel.SchedulerItem> schedulerMap = model.getSchedulerMap();

		// Only modules[0] is read; the two reserved keys are taken out of the extra properties so
		// that they live only in the typed fields and toModule does not write them twice.
		for (final Configuration.Group group : modules[0].getGroups().values()) {
			ScheduleConfigModel.SchedulerItem item = new ScheduleConfigModel.SchedulerItem();
			item.setExtProperty(group.toProperties());
			item.getExtProperty().remove(
					"IsSchedulerStart");
			item.getExtProperty().remove("DataSouceName"); 

			String schedulerStartFlag = group
					.getConfigValue("IsSchedulerStart");

			// A missing flag stays null rather than false; otherwise Boolean.valueOf gives true
			// only for "true" in any case, so "yes" becomes false.
			if (StringUtil.isNull(schedulerStartFlag)) {
				item.setSchedulerStartFlag(null);
			} else {
				item.setSchedulerStartFlag(Boolean.valueOf(schedulerStartFlag));
			}
			
			String dataSouceName = group.getConfigValue("DataSouceName");
			if (StringUtil.isNull(dataSouceName)) {
				item.setJobStoreDataSourceName(null);
			} else {
				item.setJobStoreDataSourceName(dataSouceName);
			}
			schedulerMap.put(group.getName(), item);
		}
		model.setSchedulerMap(schedulerMap);

		log.debug("AppScheduleConfigHandler toModel end.({0})",
				new Object[] { System.currentTimeMillis() - begin });
		return model;
	}

	@Override
	public void toModule(final ScheduleConfigModel model,
			final Configuration.Module[] modules) {
		long begin = System.currentTimeMillis();
		log.debug("AppScheduleConfigHandler toModule begin.");

		// A null model leaves the module untouched.
		if (model != null) {
			// All existing groups are deleted first, so groups that are no longer in the model
			// disappear instead of lingering.
			for (String groupName : modules[0].groupNames()) {
				modules[0].deleteGroup(groupName);
			}
			Map<String, ScheduleConfigModel.SchedulerItem> schedulerMap = model.getSchedulerMap();
			for (Map.Entry<String, ScheduleConfigModel.SchedulerItem> entry : schedulerMap
					.entrySet()) {
				Properties extProperty = entry.getValue()
						.getExtProperty();
				for (Object key : extProperty.keySet()) {
					modules[0].setValue(entry.getKey(), String.valueOf(key),
							String.valueOf(extProperty.get(key)));
				}
				// Reserved keys are written after the extra properties, so they win over an extra
				// property of the same name. For example, ext {a=1}, flag true and source ds1 give
				// a=1, IsSchedulerStart=true and DataSouceName=ds1, which toModel reads back as
				// the same item.
				if (entry.getValue().getSchedulerStartFlag() != null) {
					modules[0].setValue(entry.getKey(),
							"IsSchedulerStart", String
									.valueOf(entry.getValue()
											.getSchedulerStartFlag()));
				}
				if(StringUtil.isNotNull(entry.getValue().getJobStoreDataSourceName())) {
					modules[0].setValue(entry.getKey(),
							"DataSouceName", entry.getValue().getJobStoreDataSourceName());
				}
			}

		}

		log.debug("AppScheduleConfigHandler toModule end.({0})",
				new Object[] { System.currentTimeMillis() - begin });
	}

	/**
	 * The model argument is not used. The result is true when the current server reports a group
	 * name, and any Throwable from the lookup counts as not clustered.
	 */
	public static boolean isCurrentAppInClustered(ScheduleConfigModel model) {
		try {
			return DomainManager.getInstance().getCurrentServer()
					.getGroupName() != null;
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public void toLoad(ScheduleConfigModel model) {
		long begin = System.currentTimeMillis();
		log.debug("AppScheduleConfigHandler toLoad begin.");

		Map<String, String> schedulerConfigProp = new HashMap<String, String>();
		schedulerConfigProp.put("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
		schedulerConfigProp.put(
				"org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");

		// Both branches set isClustered to "false": one active node is chosen by the schedule
		// monitor's heartbeat, not by Quartz clustering.
		boolean isClustered = isCurrentAppInClustered(model);
		if (isClustered) {
			schedulerConfigProp.put("org.quartz.jobStore.isClustered",
					"false");
			// The check-in interval of 20000 ms is added only for clustered servers.
			schedulerConfigProp.put("org.quartz.jobStore.clusterCheckinInterval", "20000");
		} else {
			schedulerConfigProp.put("org.quartz.jobStore.isClustered",
					"false");
		}
		schedulerConfigProp.put("org.quartz.jobStore.class", 
				DataSourceJobStoreCMT.class.getName());

		if (model != null) {
			Map<String, ScheduleConfigModel.SchedulerItem> schedulerMap = model.getSchedulerMap();
			List<String> schedulerNameList = new ArrayList<String>();
			// Starts out as every cached scheduler name; names the model matches are removed
			// below, and the names left over are stopped afterwards.
			schedulerNameList.addAll(Arrays.asList(SchedulerCache.keys()));
			for (Map.Entry<String, ScheduleConfigModel.SchedulerItem> entry : schedulerMap
					.entrySet()) {
				Map<String, String> oneSchedulerConfigProp = new HashMap<String, String>();
				oneSchedulerConfigProp.putAll(schedulerConfigProp);
				Properties extProperty = entry.getValue()
						.getExtProperty();
				// Extra properties are layered over the shared base properties, so a group can
				// override any of them except the job store data source, which is set later.
				for (Object key : extProperty.keySet()) {
					oneSchedulerConfigProp.put(String.valueOf(key),
							String.valueOf(extProperty.get(key)));
				}
				String dasourceName = "default";
				SchedulerFacade schelduler = null;
				String schedulerName = entry.getKey();
				if (schedulerName != null) {
					// Names are lower-cased before both the cache lookup and the removal from
					// schedulerNameList.
					schedulerName = schedulerName.toLowerCase();
				}
				if (StringUtil.isNotNull(entry.getValue().getJobStoreDataSourceName())) {
					dasourceName = entry.getValue().getJobStoreDataSourceName();
				}
				if (schedulerName.trim().equalsIgnoreCase("default")) {
					schedulerNameList.remove(schedulerName);//model包含的不需要停止
					schelduler = SchedulerCache
							.getSchedulerInstance("default");
				} else if (schedulerNameList.contains(schedulerName)) {
					schedulerNameList.remove(schedulerName);//model包含的不需要停止
					schelduler = SchedulerCache
							.getSchedulerInstance(schedulerName);
				}

				// A cached scheduler is stopped when its data source differs from the configured
				// one, and a null cached source is treated as "default". For example, a cached ds1
				// with no configured source compares against "default" and is stopped, while a
				// cached null with no configured source keeps running. The same facade is then
				// reconfigured below.
				if (schelduler != null) {
					if (schelduler.getDatasourceName() != null
							&& !dasourceName.equals(schelduler
									.getDatasourceName())
							|| schelduler.getDatasourceName() == null
							&& !"default".equals(dasourceName)) {
						// 使用新的数据源配置
						SchedulerCache.getSchedulerInstance(schedulerName)
								.stop(true);
					}
				} else {
					schelduler = new SchedulerFacade(schedulerName);
				}
				oneSchedulerConfigProp.put("org.quartz.jobStore.dataSource", dasourceName);
				schelduler.configure(oneSchedulerConfigProp);
				// 仅在配置了数据源时立即初始化调度器实例
				try {
					// Without an explicit data source the Quartz instance is not created here; an
					// init failure is only logged, and the facade is still cached.
					if (StringUtil.isNotNull(entry.getValue()
							.getJobStoreDataSourceName())) {
						schelduler.getSchedulerInstance();
					}
				} catch (SchedulerException e) {
					log.warn("Scheduler[{0}] init error!", new Object[] { entry
							.getKey() }, e);
				}
				SchedulerCache.putSchedulerInstance(schelduler);
			}
			// The default scheduler is never stopped here, even when the model leaves it out.
			schedulerNameList.remove("default");
			for (String schedulerName : schedulerNameList) {
				SchedulerCache.getSchedulerInstance(schedulerName).stop(true);
				SchedulerCache.removeSchedulerInstance(schedulerName);
			}
		}

		log.debug("AppScheduleConfigHandler toLoad end.({0})",
				new Object[] { System.currentTimeMillis() - begin });
	}

	@Override
	public void toUnload() {
		// Only logs timing; no scheduler is touched.
		long begin = System.currentTimeMillis();
		log.debug("AppScheduleConfigHandler toUnload begin.");

		log.debug("AppScheduleConfigHandler toUnload end.({0})",
				new Object[] { System.currentTimeMillis() - begin });
	}

	@Override
	public void stop(ScheduleConfigModel model) {
		if (model != null) {
			// Assumes every model name is cached (SchedulerCache ignores case); a missing one would
			// give a NullPointerException.
			for (String schedulerName : model.getSchedulerMap().keySet()) {
				// Calls the no-argument stop, unlike toLoad, which calls stop(true).
				SchedulerCache.getSchedulerInstance(schedulerName).stop();
			}
		}
	}

}
