package com.peldelia.common.schedule.util;

import com.allavan.internal.system.domain.DomainManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.impl.SchedulerFacade;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helpers of the schedule monitor: the node name, starting and stopping the schedulers, quiet
 * closing of JDBC objects.
 */
public class ScheduleCommonUtil {

	private static Logger log = TraceLoggerFactory.getLogger(ScheduleCommonUtil.class);

	private ScheduleCommonUtil() {
	}

	/**
	 * The name of this server, or of this process when the domain knows no current server.
	 */
	public static String getServerName() {
		try {
			// A null current server throws here and lands in the catch, as does any other failure.
			String name = DomainManager.getInstance().getCurrentServer().getName();
			if (name != null) {
				return name;
			}
		} catch (Throwable e) {
			// no domain: fall back to the process name below
		}
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	/**
	 * Starts every scheduler of the application.
	 */
	public static void startScheduler() {
		for (String name : SchedulerCache.keys()) {
			SchedulerFacade scheduler = SchedulerCache.getSchedulerInstance(name);
			// Null entries are skipped; a false from start() only warns, and the loop goes on.
			if (scheduler != null && !scheduler.start()) {
				log.warn("Scheduler[{0}] not started!", new Object[] { name });
			}
		}
	}

	/**
	 * Stops every scheduler of the application; their tables stay.
	 */
	public static void stopScheduler() {
		for (String name : SchedulerCache.keys()) {
			SchedulerFacade scheduler = SchedulerCache.getSchedulerInstance(name);
			// An exception from stop() propagates and skips the schedulers after it.
			if (scheduler != null) {
				scheduler.stop();
			}
		}
	}

	/**
	 * These close helpers accept null and swallow SQLException, so finally blocks can call them
	 * without hiding an earlier error.
	 */
	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}
}
