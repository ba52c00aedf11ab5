package com.allavan.common.config;

import com.allavan.infra.config.Configuration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the system configuration (held in memory; the System module of the application
 * configuration is loaded into it at start) and the registered contribution configurations.
 */
public class ConfigurationFactory {

	private static final String DEFAULT_SYSTEM_CONFIG = "<configuration><module name=\"System\"><group name=\"Default\"/></module></configuration>";

	private static Configuration systemConfiguration;

	/** Contribution name to its configuration, filled by ConfigurationRegister. */
	private static final Map<String, Configuration> contributionConfigurations = Collections.synchronizedMap(new LinkedHashMap<String, Configuration>());

	/**
	 * Made on first use; it always holds the group System/Default.
	 */
	public static synchronized Configuration getSystemConfiguration() {
		if (systemConfiguration == null) {
			// The synchronized method ensures that racing first callers build only one instance.
			// It starts from the fixed text above, so only the System/Default group is present.
			systemConfiguration = Configuration.initConfiguration(new ByteArrayInputStream(DEFAULT_SYSTEM_CONFIG.getBytes(StandardCharsets.UTF_8)));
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
		// This returns the map itself, not a copy. Iterating it must hold the map's own lock, as
		// getCurrentContributionName does, or concurrent registration can break the iteration.
		return contributionConfigurations;
	}
}
