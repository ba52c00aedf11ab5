package com.allavan.infra.connection;

import java.sql.ResultSet;

/**
 * Callbacks around the life of a result set of a monitored statement.
 */
public interface IResultSetSynchronization {

	/**
	 * Passes the result set itself, so implementations can key their state by it.
	 */
	public void onCreate(ResultSet resultSet);

	public void onClose(ResultSet resultSet);

	public void onException(ResultSet resultSet, Exception exception);
}
