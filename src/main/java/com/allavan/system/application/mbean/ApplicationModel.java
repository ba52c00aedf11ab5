package com.allavan.system.application.mbean;

/**
 * An application deployed on a server.
 */
public class ApplicationModel {

	private final String name;

	/**
	 * Name kept as given; null is not checked.
	 */
	public ApplicationModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
