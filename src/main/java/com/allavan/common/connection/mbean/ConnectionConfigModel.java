/*
 * Serializable set of on/off switches for monitoring connections, statements and result sets and
 * for SQL logging, plus one threshold in milliseconds. All the boolean switches start false and
 * the threshold starts at -1, so a fresh model has every switch off and, by the threshold's rule,
 * logs no SQL for slowness.
 */
package com.allavan.common.connection.mbean;

import com.allavan.common.config.mbean.IConfigModel;

/**
 * 数据库连接监控配置模型类 (the "Monitor" group).
 */
public class ConnectionConfigModel implements IConfigModel {

	private static final long serialVersionUID = 2718390281337542612L;

	private boolean unClosedConn;

	private boolean stackConn;

	private boolean unClosedStatement;

	private boolean stackStatement;

	private boolean unClosedResultSet;

	private boolean stackResultSet;

	private boolean logSqlExcTimes;

	private boolean logSqlTime;

	private boolean logActiveConnNum;

	/**
	 * SQL taking at least this many milliseconds is written to the SQL system log; below 0 none.
	 */
	private long logSqlWhenTimeout = -1;

	public boolean isUnClosedConn() {
		return unClosedConn;
	}

	public void setUnClosedConn(boolean unClosedConn) {
		this.unClosedConn = unClosedConn;
	}

	public boolean isStackConn() {
		return stackConn;
	}

	public void setStackConn(boolean stackConn) {
		this.stackConn = stackConn;
	}

	public boolean isUnClosedStatement() {
		return unClosedStatement;
	}

	public void setUnClosedStatement(boolean unClosedStatement) {
		this.unClosedStatement = unClosedStatement;
	}

	public boolean isStackStatement() {
		return stackStatement;
	}

	public void setStackStatement(boolean stackStatement) {
		this.stackStatement = stackStatement;
	}

	public boolean isUnClosedResultSet() {
		return unClosedResultSet;
	}

	public void setUnClosedResultSet(boolean unClosedResultSet) {
		this.unClosedResultSet = unClosedResultSet;
	}

	public boolean isStackResultSet() {
		return stackResultSet;
	}

	public void setStackResultSet(boolean stackResultSet) {
		this.stackResultSet = stackResultSet;
	}

	public boolean isLogSqlExcTimes() {
		return logSqlExcTimes;
	}

	public void setLogSqlExcTimes(boolean logSqlExcTimes) {
		this.logSqlExcTimes = logSqlExcTimes;
	}

	public boolean isLogSqlTime() {
		return logSqlTime;
	}

	public void setLogSqlTime(boolean logSqlTime) {
		this.logSqlTime = logSqlTime;
	}

	public boolean isLogActiveConnNum() {
		return logActiveConnNum;
	}

	public void setLogActiveConnNum(boolean logActiveConnNum) {
		this.logActiveConnNum = logActiveConnNum;
	}

	public long getLogSqlWhenTimeout() {
		return logSqlWhenTimeout;
	}

	/**
	 * Any long is kept without a check; by the field's rule, 0 would write every SQL, because any
	 * duration is at least 0.
	 */
	public void setLogSqlWhenTimeout(long logSqlWhenTimeout) {
		this.logSqlWhenTimeout = logSqlWhenTimeout;
	}
}
