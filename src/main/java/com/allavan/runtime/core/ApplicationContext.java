package com.allavan.runtime.core;

import com.allavan.system.ServerContext;

/**
 * The application this runtime runs, filled on first use from system properties:
 * allavan.app.name (default "default"), allavan.app.config (application config folder, default
 * "config"), allavan.app.work.system / allavan.app.work.user (working folders holding the
 * system and user contributions). An embedded runtime always reports the application "default".
 */
public class ApplicationContext {

	private static final String APP_NAME = "allavan.app.name";

	private static final String APP_CONFIG = "allavan.app.config";

	private static final String APP_WORK_SYSTEM = "allavan.app.work.system";

	private static final String APP_WORK_USER = "allavan.app.work.user";

	private static ApplicationContext instance;

	private String appName;

	private String applicationConfigPath;

	private String applicationSystemWorkingPath;

	private String applicationUserWorkingPath;

	private ApplicationContext() {
		load();
	}

	/**
	 * Synchronized, so concurrent first calls build and load only one instance.
	 */
	public static synchronized ApplicationContext getInstance() {
		if (instance == null) {
			instance = new ApplicationContext();
		}
		return instance;
	}

	/**
	 * Reads the system properties again (the starter calls it after setting them).
	 */
	public static synchronized void reload() {
		getInstance().load();
	}

	private void load() {
		// Embedded runtimes ignore allavan.app.name, so ServerContext must already hold
		// allavan.embedded; RuntimeStarter reloads ServerContext before this.
		appName = ServerContext.getInstance().isEmbedded() ? "default" : System.getProperty(APP_NAME, "default");
		applicationConfigPath = System.getProperty(APP_CONFIG, "config");
		// The defaults are relative paths, resolved against the JVM working directory.
		applicationSystemWorkingPath = System.getProperty(APP_WORK_SYSTEM, "work/system");
		applicationUserWorkingPath = System.getProperty(APP_WORK_USER, "work/user");
	}

	public String getAppName() {
		return appName;
	}

	public String getApplicationConfigPath() {
		return applicationConfigPath;
	}

	public String getApplicationSystemWorkingPath() {
		return applicationSystemWorkingPath;
	}

	public String getApplicationUserWorkingPath() {
		return applicationUserWorkingPath;
	}
}
