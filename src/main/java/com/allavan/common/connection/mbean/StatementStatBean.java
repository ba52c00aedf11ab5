/*
 * Serializable holder for one statement's tracking data: an id, a captured stack text, the id of
 * the owning connection, the data source name and a creation time. The time is stamped by the
 * constructor and has no setter, so it records when the bean was built, not when the setters ran.
 */
package com.allavan.common.connection.mbean;

import java.io.Serializable;

public class StatementStatBean implements Serializable{
	private static final long serialVersionUID = 6977892016223887992L;

	private String id;
	private String stackTrack;
	private long createdMillis;
	private String connectionId ;
	private String dataSourceName;

	/**
	 * 构造一个新的 StatementStatBean 实例.
	 */
	public StatementStatBean() {
		// Wall-clock milliseconds; only clear() changes it afterwards, setting it to 0.
		createdMillis = System.currentTimeMillis();
	}

	/**
	 * 返回createdMillis.
	 * 
	 * @return long
	 */
	public long getCreatedMillis() {
		return createdMillis;
	}

	/**
	 * 返回id.
	 * 
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置id.
	 * 
	 * @param id
	 *            String
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 返回stackTrack.
	 * 
	 * @return String
	 */
	public String getStackTrack() {
		return stackTrack;
	}

	/**
	 * 设置stackTrack.
	 * 
	 * @param stackTrack
	 *            String
	 */
	public void setStackTrack(String stackTrack) {
		this.stackTrack = stackTrack;
	}

	/**
	 * Resets the id, stack text and time to null and 0, but leaves connectionId and dataSourceName
	 * as they were.
	 */
	public void clear() {
		this.id = null;
		this.stackTrack = null;
		this.createdMillis = 0L;
	}

	public String getConnectionId() {
		return connectionId;
	}
	public String getDataSourceName() {
		return dataSourceName;
	}
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}
}
