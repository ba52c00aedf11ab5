/*
 * Holds the qualified and action names of the current data context and of its parent. It also has
 * two class-wide switches for whether the system and engine loggers print that context. The
 * instance fields are plain and unsynchronized, while the switches are static.
 */
package com.peldelia.ext.common.logging;

/**
 * Logging information of the current and the parent data context, and the two switches that say
 * whether the context is printed by the system and the engine loggers.
 */
public class LoggerContext {

	/**
	 * Static and volatile, so one switch is shared by all instances and a change on one thread is
	 * seen by others without locking; both switches start off.
	 */
	private static volatile boolean sysLoggerContextEnabled = false;

	private static volatile boolean engineLoggerContextEnabled = false;

	private String contextQName;

	private String contextActionName;

	private String contextAliasName;

	private String contextParentQName;

	private String contextParentActionName;

	public String getContextQName() {
		return contextQName;
	}

	public void setContextQName(String contextQName) {
		this.contextQName = contextQName;
	}

	public String getContextActionName() {
		return contextActionName;
	}

	public void setContextActionName(String contextActionName) {
		this.contextActionName = contextActionName;
	}

	public String getContextAliasName() {
		return contextAliasName;
	}

	public String getContextParentQName() {
		return contextParentQName;
	}

	public void setContextParentQName(String contextParentQName) {
		this.contextParentQName = contextParentQName;
	}

	public String getContextParentActionName() {
		return contextParentActionName;
	}

	public void setContextParentActionName(String contextParentActionName) {
		this.contextParentActionName = contextParentActionName;
	}

	public static void setSysLoggerContextEnabled(boolean enabled) {
		sysLoggerContextEnabled = enabled;
	}

	public static boolean isSysLoggerContextEnabled() {
		return sysLoggerContextEnabled;
	}

	public static void setEngineLoggerContextEnabled(boolean enabled) {
		engineLoggerContextEnabled = enabled;
	}

	public static boolean isEngineLoggerContextEnabled() {
		return engineLoggerContextEnabled;
	}
}
