/*
 * Maps virtual user definitions between configuration groups and a model keyed by user type, and
 * registers them with the MUOConfig singleton. toModel turns each group of the first module into
 * an item whose type is the group name, and toModule writes items back as groups after dropping
 * groups that are not system user types. toLoad clears MUOConfig's virtual users, builds a
 * UserObject per item, registers it under the item's type, then warns for each of the server,
 * workflow and portal types still missing.
 */
package com.allavan.common.muo.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.muo.VirtualUserObjectTypes;
import com.allavan.data.datacontext.UserObject;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.muo.impl.MUOConfig;

import java.util.Map;

/**
 * 
 * 虚拟用户对象的配置文件的Handler
 * 
 */
public class VirtualUserObjectConfigHandler extends
		AbstractConfigurationHandler<VirtualUserObjectConfigModel> {
	private static final Logger logger = TraceLoggerFactory.getLogger(VirtualUserObjectConfigHandler.class);

	public VirtualUserObjectConfigHandler(String[] fileLocations) {
		super(fileLocations);
	}

	public VirtualUserObjectConfigHandler(Configuration[] configs) {
		super(configs);
	}

	@Override
	public void toLoad(VirtualUserObjectConfigModel model) {
		// Clearing first makes each load replace the previous set of virtual users instead of
		// merging with it.
		MUOConfig.getInstance().removeVirtualUserObjects();
		/**********************************************
		 * 加载虚拟用户信息
		 **********************************************/
		Map<String, VirtualUserObjectConfigModel.VirtualUserObjectItem> items = model.getItems();
		for (VirtualUserObjectConfigModel.VirtualUserObjectItem item : items.values()) {
			// Each item becomes a fresh UserObject; only id, mail, name, org id, org name, real
			// name and remote IP are copied, and no other field is set here.
			UserObject userObject = new UserObject();
			userObject.setUserId(item.getUserId());
			userObject.setUserMail(item.getUserEmail());
			userObject.setUserName(item.getUserName());
			userObject.setUserOrgId(item.getUserOrgId());
			userObject.setUserOrgName(item.getUserOrgName());
			userObject.setUserRealName(item.getUserRealName());
			userObject.setUserRemoteIP(item.getUserRemoteIP());
			MUOConfig.getInstance().addVirtualUserObject(item.getUserType(),
					userObject);
		}

		// A missing system type only produces a warning; loading still completes and the other
		// users stay registered.
		if (MUOConfig.getInstance().getVirtualUserObject(
				VirtualUserObjectTypes.SERVER_USER) == null)
			logger
					.warn("the server virtual user object not exist!");
		if (MUOConfig.getInstance().getVirtualUserObject(
				VirtualUserObjectTypes.WORKFLOW_USER) == null)
			logger
					.warn("the workflow virtual user object not exist!");
		if (MUOConfig.getInstance().getVirtualUserObject(
				VirtualUserObjectTypes.PORTAL_USER) == null)
			logger
					.warn("the portal virtual user object not exist!");
	}

	@Override
	public void toUnload() {

	}

	@Override
	public VirtualUserObjectConfigModel toModel(Configuration.Module[] modules) {
		logger.debug("VirtualUserObjectConfigHandler toModel start");
		// Only the first module is read; an empty array throws ArrayIndexOutOfBoundsException.
		Configuration.Module module = modules[0];
		VirtualUserObjectConfigModel model = new VirtualUserObjectConfigModel();
		Map<String, Configuration.Group> groups = module.getGroups();
		// Every group in the module counts as one virtual user, with no filtering by name, so any
		// extra group in the file becomes a user type too.
		for (Configuration.Group group : groups.values()) {
			VirtualUserObjectConfigModel.VirtualUserObjectItem item = new VirtualUserObjectConfigModel.VirtualUserObjectItem();
			item.setUserEmail(group.getConfigValue("User-Email"));
			item.setUserId(group.getConfigValue("User-Id"));
			item.setUserName(group.getConfigValue("User-Name"));
			item.setUserOrgId(group.getConfigValue("User-Org-Id"));
			item.setUserOrgName(group.getConfigValue("User-Org-Name"));
			item.setUserRealName(group.getConfigValue("User-Real-Name"));
			item.setUserRemoteIP(group.getConfigValue("User-Remote-Ip"));
			// The group name becomes the user type, which is what toLoad registers under and what
			// toModule uses as the group name on the way back.
			item.setUserType(group.getName());
			model.updateItem(item);
		}
		logger.debug("VirtualUserObjectConfigHandler toModel end");
		return model;
	}

	@Override
	public void toModule(VirtualUserObjectConfigModel model, Configuration.Module[] modules) {
		logger.debug("VirtualUserObjectConfigHandler toModule start");
		Configuration.Module module = modules[0];
		Map<String, Configuration.Group> groups = module.getGroups();
		for (Configuration.Group group : groups.values()) {
			// 仅删除非系统用户类型的配置项
			if (!VirtualUserObjectTypes.isSystemUserType(group.getName())) {
				module.deleteGroup(group.getName());
			}
		}
		Map<String, VirtualUserObjectConfigModel.VirtualUserObjectItem> items = model.getItems();
		// Each item's seven fields are written into the group named by its type; a kept system
		// group is overwritten field by field, while other groups are filled anew after the
		// deletion above.
		for (VirtualUserObjectConfigModel.VirtualUserObjectItem item : items.values()) {
			module.setValue(item.getUserType(), "User-Email", item
					.getUserEmail());
			module.setValue(item.getUserType(), "User-Id", item.getUserId());
			module.setValue(item.getUserType(), "User-Name", item.getUserName());
			module.setValue(item.getUserType(), "User-Org-Id", item
					.getUserOrgId());
			module.setValue(item.getUserType(), "User-Org-Name", item
					.getUserOrgName());
			module.setValue(item.getUserType(), "User-Real-Name", item
					.getUserRealName());
			module.setValue(item.getUserType(), "User-Remote-Ip", item
					.getUserRemoteIP());
		}
		logger.debug("VirtualUserObjectConfigHandler toModule end");
	}

}
