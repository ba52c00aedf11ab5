/*
 * Keeps virtual user items in a LinkedHashMap keyed by each item's user type, so there is at most
 * one item per type and iteration follows the order in which the types were first added. Items are
 * plain serializable beans filled by setters. updateItem reads the key from the item at the moment
 * it is called.
 */
package com.allavan.common.muo.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Virtual user object configuration: one item per user type.
 */
public class VirtualUserObjectConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	private Map<String, VirtualUserObjectItem> items = new LinkedHashMap<String, VirtualUserObjectItem>();

	/**
	 * Returns the live map, so changes made through it bypass updateItem. A key is not updated if
	 * the item's user type changes later.
	 */
	public Map<String, VirtualUserObjectItem> getItems() {
		return items;
	}

	/**
	 * Adds the item or replaces the one of the same user type.
	 */
	public void updateItem(VirtualUserObjectItem item) {
		// A replacing item keeps the original position of its type. An item whose user type is
		// null is stored under a null key.
		items.put(item.getUserType(), item);
	}

	/**
	 * One virtual user.
	 */
	public static class VirtualUserObjectItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private String userEmail;

		private String userId;

		private String userName;

		private String userOrgId;

		private String userOrgName;

		private String userRealName;

		private String userRemoteIP;

		private String userType;

		public String getUserEmail() {
			return userEmail;
		}

		public void setUserEmail(String userEmail) {
			this.userEmail = userEmail;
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

		public String getUserOrgId() {
			return userOrgId;
		}

		public void setUserOrgId(String userOrgId) {
			this.userOrgId = userOrgId;
		}

		public String getUserOrgName() {
			return userOrgName;
		}

		public void setUserOrgName(String userOrgName) {
			this.userOrgName = userOrgName;
		}

		public String getUserRealName() {
			return userRealName;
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

		public String getUserType() {
			return userType;
		}

		/**
		 * Changing the type of an item that is already in the model leaves it under its old key.
		 */
		public void setUserType(String userType) {
			this.userType = userType;
		}
	}
}
