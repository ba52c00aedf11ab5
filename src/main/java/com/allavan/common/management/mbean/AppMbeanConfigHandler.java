/*
 * Turns MBean definitions stored as configuration groups into MBeans registered on the local
 * MBeanServer, and records what it registered so it can be unregistered later. toModel and
 * toModule convert between the groups of the first module and an MbeanConfigModel. toLoad
 * registers every MBean in a model through doToLoad, and toUnload removes them through doToUnload.
 * Registered names live in a static map shared by all instances and subclasses, keyed by a prefix
 * plus a contribution name. The application-level set and each contribution's set are therefore
 * loaded and unloaded independently.
 */
package com.allavan.common.management.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.config.mbean.Config;
import com.allavan.common.config.mbean.IConfigHandler;
import com.allavan.common.management.mbean.MbeanConfigModel.MbeanModel;
import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Group;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.ObjectNameFactory;
import com.allavan.system.utility.StringUtil;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 系统级的AppMbeanConfigHandler.
 */
public class AppMbeanConfigHandler extends AbstractConfigurationHandler<MbeanConfigModel> {

	private static Logger log = TraceLoggerFactory.getLogger(AppMbeanConfigHandler.class);

	/**
	 * 构造一个新的 AppMbeanConfigHandler 实例.
	 * 
	 * @param configS
	 */
	public AppMbeanConfigHandler(Configuration[] configS) {
		super(configS);
	}

	/**
	 * 构造一个新的 AppMbeanConfigHandler 实例.
	 * 
	 * @param fileLocations
	 */
	public AppMbeanConfigHandler(String[] fileLocations) {
		super(fileLocations);
	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModel(com.allavan.infra.config.Configuration.Module[])
	 */
	public MbeanConfigModel toModel(Configuration.Module[] modules) {

		long begin = System.currentTimeMillis();
		log.debug("AppMbeanConfigHandler toModel begin.");

		MbeanConfigModel model = new MbeanConfigModel();
		Group group;
		MbeanModel mbeanModel;
		for (Iterator<Group> iter = modules[0].getGroups().values().iterator(); iter.hasNext();) {
			group = iter.next();
			// group name is the mbean name
			mbeanModel = new MbeanModel(group.getName());
			// "Type" and "Class" fill the model's dedicated fields; every other entry, such as
			// Handler or ConfigFileType, is kept as a free-form property.
			for (String keyName : group.valueNames()) {
				if ("Type".equals(keyName)) {
					mbeanModel.setMbeanType(group.getConfigValue("Type"));
				} else if ("Class".equals(keyName)) {
					mbeanModel.setMbeanClass(group.getConfigValue("Class"));
				} else {
					mbeanModel.put(keyName, group.getConfigValue(keyName));
				}
			}
			model.putMbeanModel(mbeanModel);
		}

		log.debug("AppMbeanConfigHandler toModel end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });

		return model;

	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModule(com.allavan.common.config.mbean.IConfigModel, com.allavan.infra.config.Configuration.Module[])
	 */
	public void toModule(MbeanConfigModel model, Configuration.Module[] modules) {

		long begin = System.currentTimeMillis();
		log.debug("AppMbeanConfigHandler toModule begin.");

		if (model != null) {
			// Starts from every group name in modules[0] and removes each name the model still
			// has, leaving the MBeans dropped from the model. For example, groups {A, B, C} with
			// model {A, C} leave {B}, which is then deleted.
			Set<String> moduleMbeanNames = new HashSet<String>();
			moduleMbeanNames.addAll(Arrays.asList(modules[0].groupNames()));

			MbeanModel mbeanModel;
			for (String mbeanName : model.mbeanKeySet()) {
				mbeanModel = model.getMbeanModel(mbeanName);
				modules[0].setValue(mbeanName, "Type", mbeanModel.getMbeanType());
				modules[0].setValue(mbeanName, "Class", mbeanModel.getMbeanClass());
				String keyName;
				for (Iterator<String> iter2 = mbeanModel.keySet().iterator(); iter2.hasNext();) {
					keyName = iter2.next();
					modules[0].setValue(mbeanName, keyName, mbeanModel.get(keyName));
				}

				moduleMbeanNames.remove(mbeanName);
			}

			// 去除原modules中的mbeanName
			if (moduleMbeanNames.size() > 0) {
				for (String mbeanName : moduleMbeanNames) {
					// Stale groups are deleted from every module, not just the first one whose
					// names were collected.
					for (Configuration.Module module : modules) {
						module.deleteGroup(mbeanName);
					}
				}
			}

		}

		log.debug("AppMbeanConfigHandler toModule end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}

	// objectNames Map <prefix + contributionName,Set<ObjectName>>
	private static Map<String, Set<ObjectName>> objectNameSetMap = new HashMap<String, Set<ObjectName>>();

	/**
	 * App prefix.
	 */
	protected static final String APP_PREFIX = "APP";

	/**
	 * Contribution prefix.
	 */
	protected static final String CONTRIBUTION_PREFIX = "CONTRIBUTION:";

	/**
	 * 
	 * @see com.allavan.common.config.mbean.IConfigHandler#toLoad(com.allavan.common.config.mbean.IConfigModel)
	 */
	public void toLoad(MbeanConfigModel model) {
		long begin = System.currentTimeMillis();
		log.debug("AppMbeanConfigHandler toLoad begin.");
		doToLoad(APP_PREFIX, null, model);
		log.debug("AppMbeanConfigHandler toLoad end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}

	/**
	 * @param prefix 查询的时候用的前缀
	 * @param contributionName
	 * @param model
	 */
	protected void doToLoad(String prefix, String contributionName, MbeanConfigModel model) {
		if (model != null) {

			// 获取mbeanserver
			String appName = ServerContext.getInstance().isEmbedded() ? "default" : ApplicationContext.getInstance().getAppName();
			String configPath = getConfigDirPath();
			MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
			// Holds the names registered in this call. At the end it replaces the map entry for
			// the key, so it is what the matching unload will remove.
			Set<ObjectName> ObjectNameSet = new HashSet<ObjectName>();
			for (String mbeanName : model.mbeanKeySet()) {

				MbeanModel mbeanModel = model.getMbeanModel(mbeanName);
				String type = mbeanModel.getMbeanType();
				String clazzName = mbeanModel.getMbeanClass();
				Object object = null;

				// A missing or blank type is treated as "other", so that entry is instantiated
				// from its Class property.
				if (StringUtil.isNullOrBlank(type)) {
					type = "other";
				}

				try {
					// The type is matched as a case-insensitive substring and normalised to
					// config, management, monitor or other, with config tested first. For example,
					// "SysMonitor" becomes monitor and "MonitorConfig" becomes config.
					if (type.toLowerCase().indexOf("config") != -1) {
						type = "config";
						String handlerClass = mbeanModel.get("Handler");
						String configFileType = mbeanModel.get("ConfigFileType");
						IConfigHandler<?> handler = null;
						// A config entry is not built from Class. Instead, the Handler class is
						// created by reflection and wrapped in Config. "config" passes this
						// handler's configurations to a Configuration[] constructor. The log and
						// handler-access kinds pass the absolute path of a fixed file in the
						// configuration directory to a String constructor.
						if (configFileType.equals("config")) {
							handler = (IConfigHandler<?>) Class.forName(handlerClass).getConstructor(Configuration[].class).newInstance(new Object[] { _configs });
						} else if (configFileType.equals("syslog")) {
							String logFileName = new File(configPath, "log4j-sys.xml").getAbsolutePath();
							handler = (IConfigHandler<?>) Class.forName(handlerClass).getConstructor(String.class).newInstance(logFileName);
						} else if (configFileType.equals("enginelog")) {
							String logFileName = new File(configPath, "log4j-engine.xml").getAbsolutePath();
							handler = (IConfigHandler<?>) Class.forName(handlerClass).getConstructor(String.class).newInstance(logFileName);
						} else if (configFileType.equals("tracelog")) {
							String logFileName = new File(configPath, "log4j-trace.xml").getAbsolutePath();
							handler = (IConfigHandler<?>) Class.forName(handlerClass).getConstructor(String.class).newInstance(logFileName);
						} else if (configFileType.equals("log")) {
							String logFileName = new File(configPath, "log4j-contribution.xml").getAbsolutePath();
							handler = (IConfigHandler<?>) Class.forName(handlerClass).getConstructor(String.class).newInstance(logFileName);
						} else if (configFileType.equals("csilog")) {
							String logFileName = new File(configPath, "log4j-csi.xml").getAbsolutePath();
							handler = (IConfigHandler<?>) Class.forName(handlerClass).getConstructor(String.class).newInstance(logFileName);
						} else if (configFileType.equals("handlerAccess")) {
							// 添加处理handler-access的加载 
							String handlerAccessFileName = new File(configPath,"handler-access.xml").getAbsolutePath();
							handler = (IConfigHandler<?>) Class.forName(handlerClass).getConstructor(String.class).newInstance(handlerAccessFileName);
						}
						object = new Config(handler);
					} else {
						if (type.toLowerCase().indexOf("management") != -1) {
							type = "management";
						} else if (type.toLowerCase().indexOf("monitor") != -1) {
							type = "monitor";
						} else {
							type = "other";
						}
						object = Class.forName(clazzName).newInstance();
					}

					// register mbean
					ObjectName objectName = ObjectNameFactory.buildObjectName(type, appName, contributionName, mbeanName);

					// An MBean already registered under this name is unregistered first, so a
					// reload replaces it instead of failing because the name is taken.
					if (mbs.isRegistered(objectName)) {
						mbs.unregisterMBean(objectName);
						ObjectNameSet.remove(objectName);
					}
					// The name returned by registerMBean is stored rather than the requested one,
					// since that is the name unregistration must use.
					ObjectNameSet.add(mbs.registerMBean(object, objectName).getObjectName());
				} catch (Exception e) {
					// Each definition fails on its own: the error is logged and the loop
					// continues, so one bad entry does not stop the others from registering.
					log.error("[mbeanName={0},mbeanClass={1}] cannot register!", new Object[] { mbeanName, clazzName }, e);
				}
			}
			// A null name becomes "", so the application level is stored under just the prefix,
			// "APP".
			if (contributionName == null) {
				contributionName = "";
			}

			objectNameSetMap.put(prefix + contributionName, ObjectNameSet);
		}
	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.IConfigHandler#toUnload()
	 */
	public void toUnload() {

		long begin = System.currentTimeMillis();
		log.debug("AppMbeanConfigHandler toUnload begin.");
		doToUnload(APP_PREFIX, null);
		log.debug("AppMbeanConfigHandler toUnload end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}

	/**
	 * @param prefix
	 * @param contributionName
	 */
	protected void doToUnload(String prefix, String contributionName) {
		// Builds the same key as doToLoad, so null is mapped to "" here too.
		if (contributionName == null) {
			contributionName = "";
		}

		MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
		Set<ObjectName> objectNameSet = objectNameSetMap.get(prefix + contributionName);
		if (objectNameSet != null) {
			for (ObjectName name : objectNameSet) {
				// Unregistration errors, for example from an MBean already unregistered elsewhere,
				// are ignored so the remaining names are still processed.
				try {
					mbs.unregisterMBean(name);
				} catch (Exception ignore) {
				}
			}
			objectNameSet.clear();
		}
		objectNameSetMap.remove(prefix + contributionName);
	}
}
