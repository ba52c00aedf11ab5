package com.peldelia.ext.common.config;

import com.allavan.common.config.ConfigurationFactory;

/**
 * Reads the environment settings (System/Default) of the system configuration.
 */
public class EnvironmentConfigHelper {

	public static String getSystemConfigValue(String key) {
		return ConfigurationFactory.getSystemConfiguration().getModule("System").getConfigValue("Default", key);
	}

	/**
	 * 0 when absent or not a number.
	 */
	public static int getThreadPoolCount() {
		String count = getSystemConfigValue("ThreadPoolCount");
		try {
			// Surrounding spaces are trimmed, so " 8 " gives 8, while "8.5" or "" gives 0.
			return count == null ? 0 : Integer.parseInt(count.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
