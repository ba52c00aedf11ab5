package com.allavan.infra.jndi;

import org.springframework.jndi.JndiTemplate;

/**
 * Gives the JNDI template used to look up resources.
 */
public class JndiTemplateFactory {

	private JndiTemplateFactory() {
	}

	/**
	 * A template on the default initial context (environment from jndi.properties and system
	 * properties).
	 */
	public static JndiTemplate getDefaultJndiTemplate() {
		// A new template on each call; no instance is shared between callers.
		return new JndiTemplate();
	}
}
