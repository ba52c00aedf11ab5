package com.peldelia.common.schedule.impl.taskstore;

import org.quartz.impl.jdbcjobstore.MSSQLDelegate;
import org.slf4j.Logger;

/**
 * Delegate for SQL Server, used with a row-lock select of its own (see SchedulerFacade).
 */
public class SqlServerDelegate extends MSSQLDelegate {

	/**
	 * Both constructors only pass their arguments on, so this class adds nothing to MSSQLDelegate.
	 */
	public SqlServerDelegate(Logger logger, String tablePrefix, String instanceId) {
		super(logger, tablePrefix, instanceId);
	}

	public SqlServerDelegate(Logger logger, String tablePrefix, String instanceId, Boolean useProperties) {
		super(logger, tablePrefix, instanceId, useProperties);
	}
}
