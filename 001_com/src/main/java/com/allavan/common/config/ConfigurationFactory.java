package com.allavan.common.config;

import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.ApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the system configuration (<code>sys-config.xml</code> in the application config folder,
 * else a built-in one) and the registered contribution configurations.
 */
public class ConfigurationFactory {

	/** File name of the system configuration in the application config folder. */
	public static final String SYSTEM_CONFIG_FILE = "sys-config.xml";

	private static final String DEFAULT_SYSTEM_CONFIG = "<configuration><module name=\"System\"><group name=\"Default\"/></module></configuration>";

	private static Configuration systemConfiguration;

	/** Contribution name to its configuration, filled by ConfigurationRegister. */
	private static final Map<String, Configuration> contributionConfigurations = Collections.synchronizedMap(new LinkedHashMap<String, Configuration>());

	/**
	 * Read on first use; it always holds the group System/Default.
	 */
	public static synchronized Configuration getSystemConfiguration() {
		if (systemConfiguration == null) {
			File file = new File(ApplicationContext.getInstance().getApplicationConfigPath(), SYSTEM_CONFIG_FILE);
			Configuration config;
			if (file.exists()) {
				config = Configuration.initConfiguration(file.getPath());
			} else {
				try {
					config = Configuration.initConfiguration(new ByteArrayInputStream(DEFAULT_SYSTEM_CONFIG.getBytes("UTF-8")));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			config.addModule("System").addGroup("Default");
			systemConfiguration = config;
		}
		return systemConfiguration;
	}

	/**
	 * The configuration registered for that contribution, or null.
	 */
	public static Configuration getContributionConfiguration(String contributionName) {
		return contributionConfigurations.get(contributionName);
	}

	/**
	 * The live registry of contribution configurations (ConfigurationRegister writes it, handlers
	 * look up their contribution in it).
	 */
	public static Map<String, Configuration> getContributionConfigurations() {
		return contributionConfigurations;
	}
}
