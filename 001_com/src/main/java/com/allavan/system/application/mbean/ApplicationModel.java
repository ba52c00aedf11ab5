package com.allavan.system.application.mbean;

import java.io.Serializable;

/**
 * An application deployed on a server.
 */
public class ApplicationModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ApplicationModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
