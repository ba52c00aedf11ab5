/*
 * Checks the default login callback, virtual users loaded from configuration, and the
 * session-manager settings that replace the callback. Both tests work on process-wide state
 * reached through UserLoginCallbackProvider and MUOConfig.getInstance(), so the name order fixed
 * on the class matters. m1m3 runs first, because m2 installs MyCb, whose login returns null and
 * would make m1m3's user checks fail.
 */
package com.peldelia.common.muo.impl;

import static org.junit.Assert.*;

import com.allavan.common.muo.IUserLoginCallback;
import com.allavan.common.muo.UserCredential;
import com.allavan.common.muo.mbean.SessionManagerConfigHandler;
import com.allavan.common.muo.mbean.SessionManagerConfigModel;
import com.allavan.common.muo.mbean.VirtualUserObjectConfigHandler;
import com.allavan.common.muo.mbean.VirtualUserObjectConfigModel;
import com.allavan.data.datacontext.UserObject;
import com.allavan.infra.config.Configuration;
import com.peldelia.ext.common.muo.UserLoginCallbackProvider;

import java.io.ByteArrayInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** M1-M3: login to a user object, session-manager config, virtual users from config. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MuoTest {

	/**
	 * Its login result is never used; m2 only checks that it becomes the installed callback.
	 */
	public static class MyCb implements IUserLoginCallback {
		public UserObject login(UserCredential credential) {
			return null;
		}
	}

	static Configuration config(String module) {
		// Wraps one module's XML in a configuration root and parses it in the platform's default
		// charset.
		return Configuration.initConfiguration(new ByteArrayInputStream(("<configuration>" + module + "</configuration>").getBytes()));
	}

	@Test
	public void m1m3LoginAndVirtualUsers() {
		UserCredential credential = new UserCredential();
		credential.setUserName("alice");
		credential.setPassword("p");
		UserObject user = UserLoginCallbackProvider.getCallback().login(credential);
		assertEquals("alice", user.getUserName());
		// The id must be 32 lowercase hex characters.
		assertTrue(user.getUserId().matches("[0-9a-f]{32}"));
		// The password given is kept among the user's attributes under UserCredential.PASSWORD.
		assertEquals("p", user.getAttributes().get(UserCredential.PASSWORD));

		Configuration config = config("<module name='VirtualUserObject'><group name='portal'><configValue key='User-Id'>p1</configValue></group>"
				+ "<group name='guest'><configValue key='User-Id'>g1</configValue></group></module>");
		VirtualUserObjectConfigHandler handler = new VirtualUserObjectConfigHandler(new Configuration[] { config });
		VirtualUserObjectConfigModel model = handler.doLoad();
		// start makes the loaded virtual users visible through MUOConfig.
		handler.start(model);
		assertEquals("p1", MUOConfig.getInstance().getVirtualUserObject("portal").getUserId());
		assertEquals("g1", MUOConfig.getInstance().getVirtualUserObject("guest").getUserId());
		// With no credential, login returns the "portal" virtual user.
		assertEquals("p1", UserLoginCallbackProvider.getCallback().login(null).getUserId());

		// saving drops custom users no longer in the model, keeps the system ones
		model.getItems().remove("guest");
		// Writing back the model without "guest" removes that group from the configuration itself.
		handler.doSave(model);
		assertNull(config.getModule("VirtualUserObject").getGroup("guest"));
		// Reloading from the changed configuration and applying it drops "guest" from MUOConfig
		// while "portal" stays.
		handler.doApply(handler.doLoad());
		assertNull(MUOConfig.getInstance().getVirtualUserObject("guest"));
		assertEquals("p1", MUOConfig.getInstance().getVirtualUserObject("portal").getUserId());
	}

	@Test
	public void m2SessionManagerConfig() {
		Configuration config = config("<module name='SessionManager'><group name='Managed-User-Object'><configValue key='k'>com.x.Type</configValue></group>"
				+ "<group name='UserLoginCallback'><configValue key='Impl-Class'> " + MyCb.class.getName() + "\n</configValue></group></module>");
		SessionManagerConfigHandler handler = new SessionManagerConfigHandler(new Configuration[] { config });
		SessionManagerConfigModel model = handler.doLoad();
		handler.start(model);
		handler.doApply(model);
		assertTrue(UserLoginCallbackProvider.getCallback() instanceof MyCb);
		// The model reports "userObject" as "java:" plus the UserObject class name, though the
		// configuration only set key "k".
		assertEquals("java:" + UserObject.class.getName(), model.getMuoItem().get("userObject"));
	}
}
