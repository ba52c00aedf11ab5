package com.allavan.common.management.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The MBeans declared in an Mbean module, one per group, by name in declared order.
 */
public class MbeanConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by MBean name. Putting an existing name replaces the model but keeps its original
	 * position in the order.
	 */
	private Map<String, MbeanModel> mbeans = new LinkedHashMap<String, MbeanModel>();

	public void putMbeanModel(MbeanModel mbeanModel) {
		mbeans.put(mbeanModel.getName(), mbeanModel);
	}

	public MbeanModel getMbeanModel(String name) {
		return mbeans.get(name);
	}

	/**
	 * The live key set: removing a name here removes that MBean from the model.
	 */
	public Set<String> mbeanKeySet() {
		return mbeans.keySet();
	}

	/**
	 * One MBean: its type (config, management, monitor, other), its class, and other keys such
	 * as Handler and ConfigFileType.
	 */
	public static class MbeanModel implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;

		private String mbeanType;

		private String mbeanClass;

		/**
		 * Every key except Type and Class, such as Handler and ConfigFileType, in insertion order.
		 */
		private Map<String, String> properties = new LinkedHashMap<String, String>();

		public MbeanModel(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getMbeanType() {
			return mbeanType;
		}

		public void setMbeanType(String mbeanType) {
			this.mbeanType = mbeanType;
		}

		public String getMbeanClass() {
			return mbeanClass;
		}

		public void setMbeanClass(String mbeanClass) {
			this.mbeanClass = mbeanClass;
		}

		public void put(String key, String value) {
			properties.put(key, value);
		}

		public String get(String key) {
			return properties.get(key);
		}

		public Set<String> keySet() {
			return properties.keySet();
		}
	}
}
