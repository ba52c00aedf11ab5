/*
 * Keeps the shared contribution map of ConfigurationFactory in step with the contributions, keyed
 * by contribution name.
 */
package com.peldelia.common.config.impl;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;

/**
 * Registers the configuration file of a contribution under the contribution's name.
 */
public class ConfigurationRegister {

	public static void registeContributionConfig(String contributionName, String fileLocation) {
		// Registering a name that is already present replaces its earlier configuration.
		ConfigurationFactory.getContributionConfigurations().put(contributionName, Configuration.initConfiguration(fileLocation));
	}

	public static void unRegisteContributionConfig(String contributionName) {
		ConfigurationFactory.getContributionConfigurations().remove(contributionName);
	}
}
