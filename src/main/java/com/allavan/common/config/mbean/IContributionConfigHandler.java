package com.allavan.common.config.mbean;

/**
 * Marks a config handler that is loaded for each contribution's configuration.
 */
public interface IContributionConfigHandler {

}
