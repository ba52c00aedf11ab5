package com.peldelia.ext.system.helper;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.application.mbean.ApplicationModel;

/**
 * The applications of this server: the one this runtime runs.
 */
public class ApplicationHelper {

	private ApplicationHelper() {
	}

	public static ApplicationModel[] listApplications() {
		// Always exactly one model, named after this runtime's application; a new array on each
		// call.
		return new ApplicationModel[] { new ApplicationModel(ApplicationContext.getInstance().getAppName()) };
	}
}
