/*
 * Records each SQL execution as a statistic message. Before execution it builds a message from the
 * statement's data source name and SQL text, tags it with the request ID and the user's remote IP
 * where these are available, and pushes it onto StatisticManager. After execution it pops it,
 * whether the statement succeeded or threw. The push in the before hook must pair with the pop in
 * one of the two after hooks. The create, close and exception hooks do nothing.
 */
package com.peldelia.common.connection.impl.synchronization;

import com.allavan.common.statistic.StatisticManager;
import com.allavan.data.datacontext.ContextStack;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.infra.connection.IStatementSynchronization;
import com.peldelia.ext.common.statistic.SQLStatisticMessage;
import com.peldelia.ext.infra.connection.StatementWrapper;

import java.sql.Statement;

public class SqlMessageSychronization implements IStatementSynchronization {

	@Override
	@SuppressWarnings("rawtypes")
	public void afterSqlExecute(Statement statement, String sql) {
		StatisticManager.pop();
	}

	@Override
	public void afterSqlExecuteWithException(Statement statement, String sql, Exception exception) {
		StatisticManager.pop();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void beforeSqlExecute(Statement statement, String sql) {
		// The statement must be a StatementWrapper. Any other Statement makes this cast throw
		// ClassCastException before anything is pushed.
		StatementWrapper wrapper = (StatementWrapper)statement;
		String dataSourceName = wrapper.getDataSourceName();
		// For example, data source ds1 and SQL SELECT 1 give the message text ds1:SELECT 1.
		SQLStatisticMessage message = new SQLStatisticMessage(dataSourceName + ":" + sql);
		ContextStack stack = DataContextManager.current().getContextStack();
		if (stack != null) {
			message.setRequestID(stack.getUniqueID());
		}
		IMUODataContext muo = DataContextManager.current().getMUODataContext();
		if (muo != null) {
			IUserObject userobject = muo.getUserObject();
			if (userobject != null) {
				message.setRequestIP(userobject.getUserRemoteIP());
			}
		}
		StatisticManager.push(message);
	}

	@Override
	public void onClose(Statement statement) {
		
	}

	@Override
	public void onCreate(Statement statement) {
		
	}

	@Override
	public void onException(Statement statement, Exception exception) {
		
	}

}
