/*
 * Holds a contribution's reporting data: the name is fixed when the object is built, while the
 * display name, system flag, current version and dependences are filled in afterwards through
 * setters. Being Serializable, instances can be written to object streams.
 */
package com.allavan.system.application.mbean;

import java.io.Serializable;

/**
 * A contribution of the application, as reported to administrators.
 */
public class ContributionModel implements Serializable {

	/**
	 * A fixed version ID keeps instances written by one build readable by another, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private final String name;

	private String displayName;

	private boolean system;

	private String currentVersion;

	private String dependences;

	public ContributionModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public void setDependences(String dependences) {
		this.dependences = dependences;
	}
}
