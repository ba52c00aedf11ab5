package com.peldelia.ext.infra.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection handed out by {@link com.allavan.infra.connection.ConnectionFactory}: tells the
 * synchronizations of its events and returns its statements as {@link StatementWrapper}s.
 * Instances are made by {@link ConnectionWrapperHandler}.
 */
public interface ConnectionWrapper extends Connection {

	/**
	 * @return the name of the data source the connection was taken from, null if it has none
	 */
	public String getDataSourceName();

	/**
	 * @return the database product name, read once per data source
	 */
	public String getDatabaseProductName() throws SQLException;

	/**
	 * @return the database major version, read once per data source
	 */
	public int getDatabaseMajorVersion() throws SQLException;
}
