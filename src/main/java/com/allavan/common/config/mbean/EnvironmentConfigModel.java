/*
 * Plain serializable holder for environment settings: two format strings, a thread pool count and
 * a string map for other keys that iterates in insertion order.
 */
package com.allavan.common.config.mbean;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Environment settings (module System, group Default): the date formats, the thread pool size
 * (0 = unset) and any other keys.
 */
public class EnvironmentConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	private String dateTimeFormat;

	private String dateFormat;

	private int threadPoolCount;

	private Map<String, String> others = new LinkedHashMap<String, String>();

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public int getThreadPoolCount() {
		return threadPoolCount;
	}

	public void setThreadPoolCount(int threadPoolCount) {
		this.threadPoolCount = threadPoolCount;
	}

	public void put(String key, String value) {
		// Putting an existing key replaces its value without changing its place in otherKeySet.
		others.put(key, value);
	}

	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public String get(String key) {
		return others.get(key);
	}

	/**
	 * The key view is live, so removing a key from it removes that entry from the model.
	 */
	public Set<String> otherKeySet() {
		return others.keySet();
	}
}
