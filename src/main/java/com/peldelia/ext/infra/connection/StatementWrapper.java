package com.peldelia.ext.infra.connection;

import java.sql.Statement;

/**
 * A statement of a {@link ConnectionWrapper}; it tells the statement synchronizations of each
 * SQL it executes, passing itself. Prepared and callable statements are also instances of
 * PreparedStatement and CallableStatement.
 */
public interface StatementWrapper extends Statement {

	/**
	 * @return the name of the data source of the statement's connection
	 */
	public String getDataSourceName();
}
