/*
 * Tracks result sets the same way as connections. onCreate adds a ResultSetStatBean with the
 * result set's identity id, the data source of its statement and that statement's id. onClose
 * removes the entry by data source and id. The data source is found through the result set's
 * statement, so both methods must resolve that statement the same way for the entry to be removed.
 */
package com.peldelia.common.connection.impl.synchronization;

import com.allavan.common.connection.mbean.ConnectionConfigHandler;
import com.allavan.common.connection.mbean.ResultSetStatBean;
import com.allavan.infra.connection.IResultSetSynchronization;
import com.peldelia.common.connection.impl.CacheUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps each open result set in the monitor cache until it is closed, with the stack of its
 * creation when StackResultSet is set.
 */
public class UnClosedResultSetSynchronization implements IResultSetSynchronization {

	public void onCreate(ResultSet resultSet) {
		Statement statement = getStatement(resultSet);
		ResultSetStatBean statBean = new ResultSetStatBean();
		statBean.setId(UnClosedConnectionSynchronization.getId(resultSet));
		statBean.setDataSourceName(UnClosedStatementSynchronization.getDataSourceName(statement));
		// The statement is null when the driver throws or gives none. Then no statement id is set,
		// and the data source name is null as well.
		if (statement != null) {
			statBean.setStatementId(UnClosedConnectionSynchronization.getId(statement));
		}
		if (ConnectionConfigHandler.getConnectionConfigModel().isStackResultSet()) {
			statBean.setStackTrack(UnClosedConnectionSynchronization.getStack());
		}
		CacheUtil.addResultSet(statBean);
	}

	public void onClose(ResultSet resultSet) {
		CacheUtil.removeResultSet(UnClosedStatementSynchronization.getDataSourceName(getStatement(resultSet)),
				UnClosedConnectionSynchronization.getId(resultSet));
	}

	public void onException(ResultSet resultSet, Exception exception) {
	}

	/**
	 * An SQLException, for example from an already closed result set, becomes null so that neither
	 * callback fails.
	 */
	private static Statement getStatement(ResultSet resultSet) {
		try {
			return resultSet.getStatement();
		} catch (SQLException e) {
			return null;
		}
	}
}
