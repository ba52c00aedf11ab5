/*
 * Quartz JDBC delegate for Informix that keeps the standard delegate's behaviour, with both
 * constructors, with and without the useProperties flag.
 */
package com.peldelia.common.schedule.impl.taskstore;

import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.slf4j.Logger;

/**
 * Delegate for Informix.
 */
public class InformixDelegate extends StdJDBCDelegate {

	public InformixDelegate(Logger logger, String tablePrefix, String instanceId) {
		super(logger, tablePrefix, instanceId);
	}

	public InformixDelegate(Logger logger, String tablePrefix, String instanceId, Boolean useProperties) {
		super(logger, tablePrefix, instanceId, useProperties);
	}
}
