package com.allavan.common.schedule.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.impl.SchedulerFacade;
import com.peldelia.common.schedule.impl.taskstore.DataSourceJobStoreCMT;
import com.peldelia.ext.system.helper.DomainHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;

/**
 * 应用调度配置handler。
 * 
 */
public class AppScheduleConfigHandler extends AbstractConfigurationHandler<ScheduleConfigModel> {

    private static Logger log = TraceLoggerFactory.getLogger(AppScheduleConfigHandler.class);

    public AppScheduleConfigHandler(Configuration[] configs) {
        super(configs);
    }

    public AppScheduleConfigHandler(String[] fileLoactions) {
        super(fileLoactions);
    }

    @Override
    public ScheduleConfigModel toModel(Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        log.debug("AppScheduleConfigHandler toModel begin.");

        ScheduleConfigModel model = new ScheduleConfigModel();
        Map<String, ScheduleConfigModel.SchedulerItem> schedulerMap = model.getSchedulerMap();
        
        for (Configuration.Group group : modules[0].getGroups().values()) {
        	ScheduleConfigModel.SchedulerItem item = new ScheduleConfigModel.SchedulerItem();
            String schedulerStartFlag = group.getConfigValue("IsSchedulerStart");
            // A blank value is stored as null so that toModule omits the key instead of writing an
            // empty string.
            if(StringUtil.isNull(schedulerStartFlag)) {
            	item.setSchedulerStartFlag(null);
            } else {
            	item.setSchedulerStartFlag(Boolean.valueOf(schedulerStartFlag));
            }
            
            String dataSouceName = group.getConfigValue("DataSouceName");
            if(StringUtil.isNull(dataSouceName)) {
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
    public void toModule(ScheduleConfigModel model, Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        log.debug("AppScheduleConfigHandler toModule begin.");

        if (model != null) {
        	// All groups are cleared before rewriting, so schedulers removed from the model vanish
        	// from the file. Null or blank fields are not written.
        	for(String groupName : modules[0].groupNames()) {
                modules[0].deleteGroup(groupName);
            }

            Map<String, ScheduleConfigModel.SchedulerItem> schedulerMap = model.getSchedulerMap();
            for (Map.Entry<String, ScheduleConfigModel.SchedulerItem> entry : schedulerMap.entrySet()) {
            	if(entry.getValue().getSchedulerStartFlag() != null) {
            		modules[0].setValue(entry.getKey(), "IsSchedulerStart", String.valueOf(entry.getValue().getSchedulerStartFlag()));
            	}

            	if(StringUtil.isNotNull(entry.getValue().getJobStoreDataSourceName())) {
            		modules[0].setValue(entry.getKey(), "DataSouceName", entry.getValue().getJobStoreDataSourceName());
            	}
            }
        }

        log.debug("AppScheduleConfigHandler toModule end.({0})",
                new Object[] { System.currentTimeMillis() - begin });
    }

    /**
     * 判断应用服务器是否处于集群环境中。
     */
    public static boolean isCurrentAppInClustered(ScheduleConfigModel model){
    	try {
    		// Any failure, including an error while resolving the current server, is treated as
    		// "not clustered".
    		return DomainHelper.getCurrentServer().getGroupName() != null;
    	} catch (Throwable t) {
    		//不处于集群环境
    		return false;
    	}
    }
    
    @Override
    public void toLoad(ScheduleConfigModel model) {  	
        long begin = System.currentTimeMillis();
        log.debug("AppScheduleConfigHandler toLoad begin.");
        
        Map<String, String> schedulerConfigProp = new HashMap<String, String>();
        schedulerConfigProp.put("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
        schedulerConfigProp.put("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
        
        //取出来，看看是否在集群环境当中
        boolean isClustered = isCurrentAppInClustered(model);
        if(isClustered){
        	//在集群环境中
        	schedulerConfigProp.put("org.quartz.jobStore.isClustered", "true");
        	// Clustered job stores check in every 20000 ms.
        	schedulerConfigProp.put("org.quartz.jobStore.clusterCheckinInterval", "20000");
        }else{
        	//不在集群环境中
        	schedulerConfigProp.put("org.quartz.jobStore.isClustered", "false");
        }
    	//说明调度被使用的时候quartz.properties里不配置org.quartz.jobStore.class
    	schedulerConfigProp.put("org.quartz.jobStore.class", DataSourceJobStoreCMT.class.getName());
        if (model != null) {
            Map<String, ScheduleConfigModel.SchedulerItem> schedulerMap = model.getSchedulerMap();
            
            // 取出本次刷新之前的调度器名称列表
            List<String> schedulerNameList = new ArrayList<String>();
            // A snapshot of the cached names is taken before the refresh. Names still left in it
            // after the loop belong to schedulers that were removed and must be stopped.
            schedulerNameList.addAll(Arrays.asList(SchedulerCache.keys()));
            
            // 调用刷新之后的调度器
            for(Map.Entry<String, ScheduleConfigModel.SchedulerItem> entry : schedulerMap.entrySet()) {
            	String dasourceName = "default";
            	SchedulerFacade schelduler = null;
            	
            	String schedulerName = entry.getKey();
            	if(schedulerName != null) {
            		// Names are lowercased so they match the cache keys. A null key passes this
            		// check but would fail at the trim below.
            		schedulerName = schedulerName.toLowerCase();
            	}
            	if(StringUtil.isNotNull(entry.getValue().getJobStoreDataSourceName())) {
            		dasourceName = entry.getValue().getJobStoreDataSourceName();
            	}
            	
            	// The default scheduler is always reused from the cache. Other names are reused
            	// only if they were cached before; otherwise a new facade is created.
            	if(schedulerName.trim().equalsIgnoreCase("default")) {
            		schedulerNameList.remove(schedulerName);
            		schelduler = SchedulerCache.getSchedulerInstance("default");
            	} else if(schedulerNameList.contains(schedulerName)) {
            		schedulerNameList.remove(schedulerName);
            		schelduler = SchedulerCache.getSchedulerInstance(schedulerName);
            	}
            	
            	if(schelduler != null) {
            		// The data source changed when the cached name differs from the configured
            		// one, or when no name was cached and the configured one is not "default". In
            		// that case only the underlying pool is stopped, and the same facade is then
            		// reconfigured.
            		if((schelduler.getDatasourceName() != null && !dasourceName.equals(schelduler.getDatasourceName())) 
            				|| (schelduler.getDatasourceName() == null && !"default".equals(dasourceName))) {
            			// 获取调度器对象
            			SchedulerFacade scheduler = SchedulerCache.getSchedulerInstance(schedulerName);
            			// 停止current调度器，仅仅关闭底层连接池
            			scheduler.stop(true);
            		}
            	} else {
            		schelduler = new SchedulerFacade(schedulerName);
            	}
            	
            	// The shared property map is reused for every scheduler, so this key must be set
            	// on each pass before configure.
            	schedulerConfigProp.put("org.quartz.jobStore.dataSource", dasourceName);
            	schelduler.configure(schedulerConfigProp);
            	
            	try {
            		// The scheduler is started eagerly only when a data source is configured
            		// explicitly. An init failure is logged and the facade is still cached.
            		if(StringUtil.isNotNull(entry.getValue().getJobStoreDataSourceName())) {
            			schelduler.getSchedulerInstance();
            		}
    	        } catch (SchedulerException t) {
                    // 输出警告信息
                	log.warn("Scheduler[{0}] init error!", new Object[] {entry.getKey()}, t);
    	        }

            	SchedulerCache.putSchedulerInstance(schelduler);
            }
            
            // 停止刷新之前的存在，但是刷新之后已不存在的调度器对象
            schedulerNameList.remove("default");
            for(String schedulerName : schedulerNameList) {
            	// 获取current调度器对象
    			SchedulerFacade scheduler = SchedulerCache.getSchedulerInstance(schedulerName);
    			// 停止current调度器，仅仅关闭底层连接池
    			scheduler.stop(true);
            	
                // 从缓冲中移除调度器对象
            	SchedulerCache.removeSchedulerInstance(schedulerName);
            	
            }
        }

        log.debug("AppScheduleConfigHandler toLoad end.({0})",
                new Object[] { System.currentTimeMillis() - begin });
    }

    @Override
    public void toUnload() {
        long begin = System.currentTimeMillis();
        log.debug("AppScheduleConfigHandler toUnload begin.");

        log.debug("AppScheduleConfigHandler toUnload end.({0})",
                new Object[] { System.currentTimeMillis() - begin });
    }
    
    @Override
    public void stop(ScheduleConfigModel model) {
    	if (model != null) {
            // Scheduler names are looked up without lowercasing, unlike in toLoad.
            for(String schedulerName : model.getSchedulerMap().keySet()) {
            	// 获取current调度器对象
    			SchedulerFacade scheduler = SchedulerCache.getSchedulerInstance(schedulerName);
    			// 停止current调度器
    			scheduler.stop();
            }
        }
    }
    
}
