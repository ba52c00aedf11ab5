package com.allavan.infra.connection;

import java.sql.Connection;

/**
 * Callbacks around the life of a connection handed out by {@link ConnectionFactory}.
 */
public interface IConnectionSynchronization {

	/**
	 * Receives the wrapper from ConnectionFactory, not the raw connection.
	 */
	public void onCreate(Connection connection);

	public void onClose(Connection connection);

	public void onException(Connection connection, Exception exception);
}
