/*
 * Serializable configuration model holding scheduler settings by name. Each SchedulerItem carries
 * a start flag, the name of the data source its job store uses, and extra properties; the model
 * starts with an empty HashMap, and its setter replaces the map reference.
 */
package com.allavan.common.schedule.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 系统调度容器配置文件对应模型。
 * 
 */
public class ScheduleConfigModel implements IConfigModel {

    private static final long serialVersionUID = 8546153858096626820L;

    /**
     * Keys name the schedulers; the map is never null unless setSchedulerMap is given null.
     */
    private Map<String, SchedulerItem> schedulerMap;

    /**
     * 系统调度容器Item配置信息对象模型。
     * 
     */
    public static class SchedulerItem implements Serializable {

        private static final long serialVersionUID = 1L;

        //调度器开启标志
        private Boolean schedulerStartFlag;
        //调度器使用的数据源名称
        private String jobStoreDataSourceName;
        //调度器的其它配置项, given to Quartz as they are
        private Properties extProperty = new Properties();

        /**
         * 构造方法。
         */
        public SchedulerItem() {
        }

		/**
		 * The flag is a boxed Boolean, so it is null until set, distinct from false; callers that
		 * unbox must check for null first.
		 */
		public Boolean getSchedulerStartFlag() {
			return schedulerStartFlag;
		}

		public void setSchedulerStartFlag(Boolean schedulerStartFlag) {
			this.schedulerStartFlag = schedulerStartFlag;
		}

		public String getJobStoreDataSourceName() {
			return jobStoreDataSourceName;
		}

		public void setJobStoreDataSourceName(String jobStoreDataSourceName) {
			this.jobStoreDataSourceName = jobStoreDataSourceName;
		}

		/**
		 * Returns the held Properties object itself, so callers can add entries in place; it
		 * starts empty and is only null if the setter is given null.
		 */
		public Properties getExtProperty() {
			return extProperty;
		}

		public void setExtProperty(Properties extProperty) {
			this.extProperty = extProperty;
		}

    }

    /**
     * 构造方法。
     */
    public ScheduleConfigModel() {
        // Created in the constructor so a new model can take items straight away without a setter
        // call.
        schedulerMap = new HashMap<String, SchedulerItem>();
    }

	public Map<String, SchedulerItem> getSchedulerMap() {
		return schedulerMap;
	}

	public void setSchedulerMap(Map<String, SchedulerItem> schedulerMap) {
		this.schedulerMap = schedulerMap;
	}

}
