package com.allavan.common.muo.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Session manager configuration: the managed user object types and the user login callback class.
 */
public class SessionManagerConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set. toModel always sets one, and the handler's toLoad and toModule dereference
	 * it without checking.
	 */
	private MUOItem muoItem;

	private String userLoginCallback;

	public MUOItem getMuoItem() {
		return muoItem;
	}

	public void setMuoItem(MUOItem muoItem) {
		this.muoItem = muoItem;
	}

	public String getUserLoginCallback() {
		return userLoginCallback;
	}

	public void setUserLoginCallback(String userLoginCallback) {
		this.userLoginCallback = userLoginCallback;
	}

	/**
	 * The managed user objects (group Managed-User-Object): key to type, in configuration order.
	 */
	public static class MUOItem implements Serializable {

		private static final long serialVersionUID = 1L;

		private Map<String, String> items = new LinkedHashMap<String, String>();

		/**
		 * Adds or replaces the type of the key.
		 */
		public void add(String key, String type) {
			items.put(key, type);
		}

		public String get(String key) {
			return items.get(key);
		}

		public String[] keys() {
			// Returns a new array; changing it does not change the items.
			return items.keySet().toArray(new String[items.size()]);
		}

		/**
		 * The type mapping of the managed user objects: <code>xpath:/&lt;key&gt;</code> to the type,
		 * a type without a scheme taken as a java class (<code>java:&lt;class&gt;</code>).
		 */
		public Map<String, String> retrieveTypeMapping() {
			Map<String, String> mapping = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> en : items.entrySet()) {
				String type = en.getValue();
				// Example: key "user" with type "com.x.User" gives "xpath:/user" to
				// "java:com.x.User". A type already containing ':' is kept as is, and a null type
				// throws.
				if (type.indexOf(':') < 0) {
					type = "java:" + type;
				}
				mapping.put("xpath:/" + en.getKey(), type);
			}
			return mapping;
		}
	}
}
