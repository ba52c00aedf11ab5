/*
 * Process-wide singleton that holds the current session manager configuration model and the
 * virtual user objects per user type. The model field is volatile and the map is concurrent, so a
 * value set by one thread is visible to readers on others.
 */
package com.peldelia.common.muo.impl;

import com.allavan.common.muo.mbean.SessionManagerConfigModel;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.data.datacontext.UserObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded session manager configuration and the virtual user objects, keyed by user type.
 */
public class MUOConfig {

	private static final MUOConfig instance = new MUOConfig();

	private volatile SessionManagerConfigModel model;

	private final Map<String, UserObject> virtualUserObjects = new ConcurrentHashMap<String, UserObject>();

	private MUOConfig() {
	}

	public static MUOConfig getInstance() {
		return instance;
	}

	public void setModel(SessionManagerConfigModel model) {
		this.model = model;
	}

	public void removeVirtualUserObjects() {
		virtualUserObjects.clear();
	}

	/**
	 * A second object for the same user type replaces the first. ConcurrentHashMap rejects a null
	 * type or object with a NullPointerException.
	 */
	public void addVirtualUserObject(String userType, UserObject userObject) {
		virtualUserObjects.put(userType, userObject);
	}

	/**
	 * Gives null for an unknown user type.
	 */
	public IUserObject getVirtualUserObject(String userType) {
		return virtualUserObjects.get(userType);
	}
}
