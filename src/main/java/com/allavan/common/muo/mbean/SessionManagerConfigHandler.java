/*
 * Converts between the session-manager configuration module and its model, and applies a loaded
 * model to the runtime. toModel reads the Managed-User-Object group's key/value pairs and the
 * UserLoginCallback Impl-Class value from the first module, and toModule writes them back in the
 * same layout. toLoad adds a userObject mapping, hands the model to the MUOConfig singleton,
 * rebuilds its type mapping, and installs the configured login callback class when it loads and
 * implements IUserLoginCallback.
 */
package com.allavan.common.muo.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.muo.IUserLoginCallback;
import com.allavan.data.datacontext.UserObject;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.muo.impl.MUOConfig;
import com.peldelia.ext.common.muo.UserLoginCallbackProvider;

import java.util.Map;

/**
 * 
 * 类功能描述： 用户信息对象（UserObject）配置文件的Handler.
 * 
 */
public class SessionManagerConfigHandler extends
		AbstractConfigurationHandler<SessionManagerConfigModel> {

	private static final Logger logger = TraceLoggerFactory.getLogger(SessionManagerConfigHandler.class);
	
	public SessionManagerConfigHandler(Configuration[] configs) {
		super(configs);
	}

	public SessionManagerConfigHandler(String[] fileLocations) {
		super(fileLocations);
	}

	public void toLoad(SessionManagerConfigModel model) {
		logger.debug("SessionManagerConfigHandler toLoad start");
		// The userObject entry is added before retrieveTypeMapping runs so the mapping step sees
		// it alongside the configured entries.
		model.getMuoItem().add("userObject",
				"java:" + UserObject.class.getName());
		MUOConfig.getInstance().setModel(model);
		model.getMuoItem().retrieveTypeMapping();

		// A null or blank class name skips callback setup entirely, which is how the empty string
		// written by toModule reads back.
		String callback = model.getUserLoginCallback();
		if (callback != null && callback.trim().length() > 0) {
			callback = callback.trim();
			Class clazz = null;
			// Tries the caller's class loader first, then the thread context loader; if both fail,
			// only the first exception is logged and clazz stays null, so no callback is set.
			try {
				clazz = Class.forName(callback);
			} catch (ClassNotFoundException e) {
				// 尝试从Context ClassLoader中查找用户登录回调处理器类定义
				try {
					clazz = Thread.currentThread().getContextClassLoader()
							.loadClass(callback);
				} catch (ClassNotFoundException e1) {
					logger.warn(e);
				}
			}
			// 检查并设置用户登录回调处理器
			if (clazz != null && IUserLoginCallback.class.isAssignableFrom(clazz)) {
				try {
					UserLoginCallbackProvider.setCallback((IUserLoginCallback) clazz.newInstance());
				} catch (Exception e) {
					logger.warn(e);
				}
			}
		}
		logger.debug("SessionManagerConfigHandler toLoad end");
	}

	public void toUnload() {

	}

	@Override
	public SessionManagerConfigModel toModel(Configuration.Module[] modules) {
		logger.debug("SessionManagerConfigHandler toModel start");
		// Only the first module is read; an empty array throws ArrayIndexOutOfBoundsException.
		Configuration.Module module = modules[0];
		SessionManagerConfigModel model = new SessionManagerConfigModel();

		// 依照Schema设定值对象模型
		SessionManagerConfigModel.MUOItem muoItem = new SessionManagerConfigModel.MUOItem();
		model.setMuoItem(muoItem);

		Configuration.Group group = module.getGroup("Managed-User-Object");
		// NC容错
		if (group == null)
			group = new Configuration.Group();
		Map<String, Configuration.Value> values = group.getValues();
		for (Map.Entry<String, Configuration.Value> en : values.entrySet()) {
			// Keys and values are trimmed before storing, so surrounding spaces in the file do not
			// reach the mapping.
			muoItem.add(en.getKey().trim(), en.getValue().getValue().trim());
		}

		// 设置用户自定义登录信息回调处理器
		model.setUserLoginCallback(module.getConfigValue("UserLoginCallback",
				"Impl-Class"));

		logger.debug("SessionManagerConfigHandler toModel end");

		return model;
	}

	@Override
	public void toModule(SessionManagerConfigModel model, Configuration.Module[] modules) {
		logger.debug("SessionManagerConfigHandler toModule start");
		Configuration.Module module = modules[0];
		// Deleting and re-adding the group drops entries that were removed from the model, rather
		// than leaving them in the module.
		module.deleteGroup("Managed-User-Object");
		SessionManagerConfigModel.MUOItem muoItem = model.getMuoItem();

		module.addGroup("Managed-User-Object");
		String[] keys = muoItem.keys();
		for (int i = 0; i < keys.length; i++) {
			module.setValue("Managed-User-Object", keys[i], muoItem.get(keys[i]));
		}
		// 如果没有用户回调处理器返回，NC容错
		if (model.getUserLoginCallback() != null)
			module.setValue("UserLoginCallback", "Impl-Class", model.getUserLoginCallback());
		else
			module.setValue("UserLoginCallback", "Impl-Class", "");
		logger.debug("SessionManagerConfigHandler toModule end");
	}
}
