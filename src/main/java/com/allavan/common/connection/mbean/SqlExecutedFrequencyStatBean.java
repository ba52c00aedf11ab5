/*
 * Serializable bean that pairs a data source name and an SQL text with a count; the count starts
 * at 0 and setCount overwrites it instead of adding to it.
 */
package com.allavan.common.connection.mbean;

import java.io.Serializable;

/**
 * How often one SQL was executed on one data source.
 */
public class SqlExecutedFrequencyStatBean implements Serializable {

	private static final long serialVersionUID = -3323410936278450418L;

	private String dataSourceName;

	private String sql;

	private long count;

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

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
