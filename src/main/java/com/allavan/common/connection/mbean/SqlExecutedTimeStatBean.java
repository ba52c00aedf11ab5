/*
 * Serializable bean that pairs a data source name and an SQL text with a total and a maximum time;
 * both start at 0, and each setter overwrites its value, so any summing or maximum tracking
 * happens outside this class.
 */
package com.allavan.common.connection.mbean;

import java.io.Serializable;

/**
 * Execution times, in milliseconds, of one SQL on one data source.
 */
public class SqlExecutedTimeStatBean implements Serializable {

	private static final long serialVersionUID = 5120917786406243075L;

	private String dataSourceName;

	private String sql;

	private long totalTime;

	private long maxTime;

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}
}
