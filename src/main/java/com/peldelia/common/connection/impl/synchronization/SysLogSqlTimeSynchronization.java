/*
 * Times each SQL execution with a start time kept per thread, then feeds the result to the
 * slow-SQL log and to statistics per data source and SQL kept in CacheUtil. beforeSqlExecute must
 * run on the same thread before the matching after call. Either after call, on success or failure,
 * ends the measurement. Updates to the statistics are serialized on the class lock.
 */
package com.peldelia.common.connection.impl.synchronization;

import com.allavan.common.connection.mbean.ConnectionConfigHandler;
import com.allavan.common.connection.mbean.ConnectionConfigModel;
import com.allavan.common.connection.mbean.SqlExecutedFrequencyStatBean;
import com.allavan.common.connection.mbean.SqlExecutedTimeStatBean;
import com.allavan.infra.connection.IStatementSynchronization;
import com.peldelia.common.connection.impl.CacheUtil;
import com.peldelia.ext.common.logging.LoggerFactory;

import java.sql.Statement;

/**
 * Times each SQL: one taking at least LogSqlWhenTimeout milliseconds goes to the SQL system log;
 * IsLogSqlExcTimes counts executions and IsLogSqlTime records execution times per SQL.
 */
public class SysLogSqlTimeSynchronization implements IStatementSynchronization {

	private static ThreadLocal<Long> beginTime = new ThreadLocal<Long>();

	public void beforeSqlExecute(Statement statement, String sql) {
		// A second before call on the same thread overwrites the start, so only the latest one is
		// timed.
		beginTime.set(System.currentTimeMillis());
	}

	public void afterSqlExecute(Statement statement, String sql) {
		executed(statement, sql);
	}

	public void afterSqlExecuteWithException(Statement statement, String sql, Exception exception) {
		executed(statement, sql);
	}

	private void executed(Statement statement, String sql) {
		Long begin = beginTime.get();
		// Cleared at once, so an after call with no before is ignored and pooled threads keep no
		// stale start time.
		beginTime.remove();
		if (begin == null) {
			return;
		}
		long elapsed = System.currentTimeMillis() - begin.longValue();
		String dsName = UnClosedStatementSynchronization.getDataSourceName(statement);
		ConnectionConfigModel model = ConnectionConfigHandler.getConnectionConfigModel();
		long timeout = model.getLogSqlWhenTimeout();
		// A negative LogSqlWhenTimeout turns the slow-SQL log off, and zero logs every statement.
		// Example: with 500, a 620 ms run is logged and a 499 ms run is not.
		if (timeout >= 0 && elapsed >= timeout) {
			LoggerFactory.getSQLSysLogger().perform(sql, String.valueOf(elapsed), dsName);
		}
		// A null SQL can still reach the slow log but is left out of the statistics, which are
		// keyed by SQL text.
		if (sql == null) {
			return;
		}
		if (model.isLogSqlExcTimes()) {
			// The class lock makes read, increment and store one step, so two threads running the
			// same SQL do not lose a count.
			synchronized (SysLogSqlTimeSynchronization.class) {
				SqlExecutedFrequencyStatBean frequency = CacheUtil.getFrequency(dsName, sql);
				if (frequency == null) {
					frequency = new SqlExecutedFrequencyStatBean();
					frequency.setDataSourceName(dsName);
					frequency.setSql(sql);
				}
				frequency.setCount(frequency.getCount() + 1);
				CacheUtil.addFrequency(frequency);
			}
		}
		if (model.isLogSqlTime()) {
			synchronized (SysLogSqlTimeSynchronization.class) {
				SqlExecutedTimeStatBean execution = CacheUtil.getExecution(dsName, sql);
				if (execution == null) {
					execution = new SqlExecutedTimeStatBean();
					execution.setDataSourceName(dsName);
					execution.setSql(sql);
				}
				// Example: with an earlier total of 300 and a max of 200, a 250 ms run gives a
				// total of 550 and a max of 250.
				execution.setTotalTime(execution.getTotalTime() + elapsed);
				if (elapsed > execution.getMaxTime()) {
					execution.setMaxTime(elapsed);
				}
				CacheUtil.addExecution(execution);
			}
		}
	}

	public void onCreate(Statement statement) {
	}

	public void onClose(Statement statement) {
	}

	public void onException(Statement statement, Exception exception) {
	}
}
