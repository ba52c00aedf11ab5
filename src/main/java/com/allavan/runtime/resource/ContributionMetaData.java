package com.allavan.runtime.resource;

/**
 * Describes a contribution (a deployed unit of the application) by its name.
 */
public class ContributionMetaData {

	private final String name;

	/**
	 * When found at start, the name is the contribution's folder name.
	 */
	public ContributionMetaData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
