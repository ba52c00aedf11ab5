package com.peldelia.common.schedule.impl.taskstore;

import org.quartz.impl.jdbcjobstore.MSSQLDelegate;
import org.slf4j.Logger;

/**
 * Delegate for Sybase: blobs are read as streams, as for SQL Server, its relative.
 */
public class SybaseDelegate extends MSSQLDelegate {

	/**
	 * Both constructors only pass their arguments on, so reading works exactly as in
	 * MSSQLDelegate.
	 */
	public SybaseDelegate(Logger logger, String tablePrefix, String instanceId) {
		super(logger, tablePrefix, instanceId);
	}

	public SybaseDelegate(Logger logger, String tablePrefix, String instanceId, Boolean useProperties) {
		super(logger, tablePrefix, instanceId, useProperties);
	}
}
