/*
 * Mutable serializable bean holding one user's identity, organisation and remote-address fields
 * plus a free-form attribute map. It implements IUserObject by returning the id, name and remote
 * IP. Being Serializable lets it travel inside a serialized MUODataContext.
 */
package com.allavan.data.datacontext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The user information object of a logged-in (or virtual) user.
 */
public class UserObject implements IUserObject, Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private String userName;

	private String userMail;

	private String userOrgId;

	private String userOrgName;

	private String userRealName;

	private String userRemoteIP;

	/**
	 * Starts as an empty HashMap, so getAttributes is non-null until setAttributes stores null.
	 * The map is returned and stored by reference, so callers share it. Serializing this object
	 * requires every value placed in it to be serializable.
	 */
	private Map attributes = new HashMap();

	public UserObject() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}

	public void setUserOrgId(String userOrgId) {
		this.userOrgId = userOrgId;
	}

	public void setUserOrgName(String userOrgName) {
		this.userOrgName = userOrgName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public String getUserRemoteIP() {
		return userRemoteIP;
	}

	public void setUserRemoteIP(String userRemoteIP) {
		this.userRemoteIP = userRemoteIP;
	}

	public Map getAttributes() {
		return attributes;
	}

	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}
}
