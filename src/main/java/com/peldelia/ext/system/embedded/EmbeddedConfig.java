package com.peldelia.ext.system.embedded;

/**
 * The settings of an embedded runtime.
 */
public class EmbeddedConfig {

	private final String externalConfigDir;

	public EmbeddedConfig(String externalConfigDir) {
		// Kept as given: neither checked nor made absolute, unlike home and work.
		this.externalConfigDir = externalConfigDir;
	}

	/**
	 * @return the configuration folder kept outside the server home, null if none
	 */
	public String getExternalConfigDir() {
		return externalConfigDir;
	}
}
