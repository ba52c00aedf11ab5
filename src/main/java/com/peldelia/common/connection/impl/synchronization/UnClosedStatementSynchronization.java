/*
 * Tracks statements. onCreate adds a StatementStatBean with the statement's identity id, its data
 * source name and the id of its connection; onClose removes the entry by data source and id.
 * Because both use the same getId, the connection id matches the id of the connection's own entry,
 * which links a statement to its connection. The exception and SQL execution callbacks do nothing.
 */
package com.peldelia.common.connection.impl.synchronization;

import com.allavan.common.connection.mbean.ConnectionConfigHandler;
import com.allavan.common.connection.mbean.StatementStatBean;
import com.allavan.infra.connection.IStatementSynchronization;
import com.peldelia.ext.infra.connection.StatementWrapper;
import com.peldelia.common.connection.impl.CacheUtil;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps each open statement in the monitor cache until it is closed, with the stack of its
 * creation when StackStatement is set.
 */
public class UnClosedStatementSynchronization implements IStatementSynchronization {

	public void onCreate(Statement statement) {
		StatementStatBean statBean = new StatementStatBean();
		statBean.setId(UnClosedConnectionSynchronization.getId(statement));
		statBean.setDataSourceName(getDataSourceName(statement));
		// If getConnection throws, the entry is still added, only without a connection id.
		try {
			statBean.setConnectionId(UnClosedConnectionSynchronization.getId(statement.getConnection()));
		} catch (SQLException e) {
		}
		if (ConnectionConfigHandler.getConnectionConfigModel().isStackStatement()) {
			statBean.setStackTrack(UnClosedConnectionSynchronization.getStack());
		}
		CacheUtil.addStatement(statBean);
	}

	public void onClose(Statement statement) {
		CacheUtil.removeStatement(getDataSourceName(statement), UnClosedConnectionSynchronization.getId(statement));
	}

	public void onException(Statement statement, Exception exception) {
	}

	public void beforeSqlExecute(Statement statement, String sql) {
	}

	public void afterSqlExecute(Statement statement, String sql) {
	}

	public void afterSqlExecuteWithException(Statement statement, String sql, Exception exception) {
	}

	/**
	 * The result set synchronization also calls this on a result set's statement. A null
	 * statement, or one that is not a StatementWrapper, gives null.
	 */
	static String getDataSourceName(Statement statement) {
		if (statement instanceof StatementWrapper) {
			return ((StatementWrapper) statement).getDataSourceName();
		}
		return null;
	}
}
