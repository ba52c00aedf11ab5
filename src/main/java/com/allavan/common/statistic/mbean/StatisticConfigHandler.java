/*
 * Translates between the statistic section of the configuration and a StatisticConfigModel, and
 * installs the result in StatisticTypeManager. toModel reads each group of the first module as one
 * type, checks its queue length and status, and caches the model in a static field. Unless the
 * handler was built with isSave false, it also hands the type map to the manager. toModule writes
 * status and queue length back into the first module. toLoad installs a model and turns
 * StatisticControl2 collection on or off depending on whether any type is open.
 */
package com.allavan.common.statistic.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.statistic.StatisticTypeManager;
import com.allavan.common.statistic.StatisticTypeModel;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.statistic.impl.IConst;
import com.peldelia.ext.common.statistic.StatisticControl2;

import java.util.Iterator;
import java.util.Map;

/**
 * 描述 ：统计信息配置项的配置处理器
 */
public class StatisticConfigHandler extends AbstractConfigurationHandler<StatisticConfigModel> {

	private static final Logger logger = TraceLoggerFactory.getLogger(StatisticConfigHandler.class);

	/**
	 * Shared by all handler instances: the latest toModel call from any instance replaces it, and
	 * before any call it is an empty model.
	 */
	private static StatisticConfigModel statisticConfigModel = new StatisticConfigModel();
	
	/**
	 * Per handler: one built with false parses without pushing the types into the type manager.
	 */
	private boolean isSave = true;

	public StatisticConfigHandler(Configuration[] configs) {
		super(configs, StatisticConfigHandler.class);
	}
	
	public StatisticConfigHandler(Configuration[] configs, boolean isSave) {
		super(configs, StatisticConfigHandler.class);
		this.isSave = isSave;
	}

	public StatisticConfigHandler(String[] fileLocations) {
		super(fileLocations, StatisticConfigHandler.class);
	}

	@Override
	public StatisticConfigModel toModel(Configuration.Module[] modules) {
		if (logger.isDebugEnabled()) {
			logger.debug(StatisticConfigHandler.class.getName() + " toModel is starting.");
		}
		StatisticConfigModel resultModel = new StatisticConfigModel();
		// Only the first module is read; an empty array throws ArrayIndexOutOfBoundsException.
		Configuration.Module userConfigModule = modules[0];
		Map<String, Configuration.Group> groups = userConfigModule.getGroups();
		Iterator<String> it = groups.keySet().iterator();
		String groupName = "";
		int queue_length_int = IConst.STATISTIC_DEFAULT_QUEUE_LENGTH;
		while (it.hasNext()) {
			groupName = it.next();
			Configuration.Group group = groups.get(groupName);
			String status = group.getConfigValue("Status");
			String queue_length_Str = group.getConfigValue("Queue-Length");
			String displayName = group.getConfigValue("DispalyName");
			/*对queueLength的范围检查*/
			try{
				// A missing value (null) or non-numeric text such as "abc" throws
				// NumberFormatException, which is caught below, so the default is used and a
				// warning is logged.
				queue_length_int = Integer.parseInt(queue_length_Str);
				// A parsed value of 0 or one above the maximum falls back to the default in the
				// same way as unparseable text.
				if(queue_length_int<=0||queue_length_int>IConst.STATISTIC_DEFAULT_QUEUE_MAX_LENGTH){
					queue_length_int = IConst.STATISTIC_DEFAULT_QUEUE_LENGTH;
					logger.warn("Statistic: type="+groupName+"; the queue_length is wrong,the default value[ "+IConst.STATISTIC_DEFAULT_QUEUE_LENGTH+" ] is using");
				}
			}catch (Exception e) {
				queue_length_int = IConst.STATISTIC_DEFAULT_QUEUE_LENGTH;
				logger.warn("Statistic: type="+groupName+"; the queue_length is wrong,the default value[ "+IConst.STATISTIC_DEFAULT_QUEUE_LENGTH+" ] is using");
			}
			displayName = processDisplayName(groupName,displayName);
			// The raw status string is kept in the model so toModule can write it back, while the
			// open flag is derived from it below.
			StatisticTypeModel typeModel = new StatisticTypeModel(groupName,displayName,status,queue_length_int);
			// Only the exact lowercase "open" opens a type; "Open", a missing value or anything
			// else leaves it closed.
			if("open".equals(status)){
				typeModel.setOpen(true);
			}else{
				typeModel.setOpen(false);
			}
			resultModel.addType(typeModel);
		}
		statisticConfigModel = resultModel;
		// With isSave false the model is only cached and returned, and the manager keeps its
		// current types.
		if(isSave) StatisticTypeManager.getInstance().initTypes(resultModel.getTypes());
		if (logger.isInfoEnabled()) {
			logger.debug(StatisticConfigHandler.class.getName() + " toModel is end.");
		}
		
		return resultModel;
	}

	@Override
	public void toModule(StatisticConfigModel model, Configuration.Module[] modules) {
		logger.debug(StatisticConfigHandler.class.getName() + " toModule is starting.");
		// A null model or null modules ends quietly without touching the configuration.
		if (model == null) {
			logger.debug(StatisticConfigHandler.class.getName() + " toModule is end [param model is null].");
			return;
		}
		if (modules == null) {
			logger.debug(StatisticConfigHandler.class.getName() + " toModule is end [param modules is null].");
			return;
		}
		Configuration.Module userConfigModule = null;
		userConfigModule = modules[0];
		Map<String, StatisticTypeModel> types = model.getTypes();
		Iterator<String> it = types.keySet().iterator();
		while(it.hasNext()){
			String typeName = it.next();
			StatisticTypeModel type = types.get(typeName);
			// Each type is written to the group named after it; display names are not written
			// back.
			userConfigModule.setValue(typeName, "Status", type.getStatus());
			userConfigModule.setValue(typeName, "Queue-Length", String.valueOf(type.getQueueLength()));
		}
		logger.debug(StatisticConfigHandler.class.getName() + " toModule is end.");
	}

	@Override
	public void toLoad(StatisticConfigModel model) {
		logger.debug(StatisticConfigHandler.class.getName() + " toLoad is starting.");
		StatisticTypeManager.getInstance().initTypes(model.getTypes());
		// Collection is on when at least one type is open and off otherwise, whatever its previous
		// state.
		if(StatisticTypeManager.getInstance().getOpenTypeCount()>0){
			StatisticControl2.openStatistic();
		}else if(StatisticTypeManager.getInstance().getOpenTypeCount()==0){
			StatisticControl2.closeStatistic();
		}
		logger.debug(StatisticConfigHandler.class.getName() + " toLoad is end.");
	}

	@Override
	public void toUnload() {

	}

	public static StatisticConfigModel getStatisticConfigModel() {
        return statisticConfigModel;
    }
	
	/**
	 * 处理typeName的类型所对应的displayName，将内置类型的displayName转换为固定的显示名称
	 * @param groupName
	 * @param displayName
	 */
	private static String processDisplayName(String groupName, String displayName) {
		String result = displayName;
		if(groupName==null) return result;
		// Built-in group names get fixed display names and the configured value is ignored, e.g.
		// group Sql always shows as "SQL"; other groups keep their configured name, which may be
		// null.
		if("Bizflow".equals(groupName)){
			result = "Logic Flow";
		}else if("Pageflow".equals(groupName)){
			result = "Page Flow";
		}else if("Sql".equals(groupName)){
			result = "SQL";
		}else if("Service".equals(groupName)){
			result = "Service Invocation";
		}else{
			result = displayName;
		}
		return result;
	}
}
