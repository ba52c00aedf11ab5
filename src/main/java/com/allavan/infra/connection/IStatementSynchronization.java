package com.allavan.infra.connection;

import java.sql.Statement;

/**
 * Callbacks around the life of a statement and each SQL it executes. Every beforeSqlExecute is
 * followed by exactly one afterSqlExecute or afterSqlExecuteWithException.
 */
public interface IStatementSynchronization {

	/**
	 * Opens a pair that the matching after call for the same statement and SQL closes.
	 */
	public void beforeSqlExecute(Statement statement, String sql);

	public void afterSqlExecute(Statement statement, String sql);

	/**
	 * Ends the pair opened by beforeSqlExecute when the SQL fails, in place of afterSqlExecute.
	 */
	public void afterSqlExecuteWithException(Statement statement, String sql, Exception exception);

	public void onCreate(Statement statement);

	public void onClose(Statement statement);

	public void onException(Statement statement, Exception exception);
}
