/*
 * Wraps a JDBC statement in a proxy that keeps its plain, prepared or callable interface and
 * reports each execute call to the statement synchronizations, together with the SQL it ran. The
 * base handler's invoke sees each call first and passes on what it does not handle to
 * invokeTarget. invokeTarget answers getDataSourceName and getConnection itself, records addBatch
 * and clearBatch strings, and wraps returned result sets when result set synchronizations exist.
 * For executeBatch on a plain statement, executedSql joins the recorded batch list.
 */
package com.peldelia.ext.infra.connection;

import com.allavan.infra.connection.IResultSetSynchronization;
import com.allavan.infra.connection.IStatementSynchronization;
import com.allavan.infra.connection.ISynchronizationManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs a {@link StatementWrapper}: around each execute call the statement synchronizations get
 * beforeSqlExecute and then exactly one of the two after callbacks, with the wrapper itself.
 */
class StatementWrapperHandler extends WrapperHandler {

	/**
	 * SQL of a prepared or callable statement, null for a plain statement.
	 */
	private String sql;

	/**
	 * Holds the String SQL added through addBatch, so executeBatch can be reported; it is emptied
	 * by clearBatch and after a successful executeBatch.
	 */
	private List<String> batch = new ArrayList<String>();

	private ConnectionWrapper connection;

	private String dataSourceName;

	private StatementWrapper wrapper;

	private StatementWrapperHandler(Statement target, String sql, ConnectionWrapper connection,
			String dataSourceName, ISynchronizationManager synchronizationManager) {
		super(target, "StatementWrapper[" + dataSourceName + "]", synchronizationManager);
		this.sql = sql;
		this.connection = connection;
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Wraps the statement, keeping its kind (plain, prepared or callable), and fires onCreate.
	 */
	static StatementWrapper newStatementWrapper(Statement target, String sql, ConnectionWrapper connection,
			String dataSourceName, ISynchronizationManager synchronizationManager) {
		StatementWrapperHandler handler = new StatementWrapperHandler(target, sql, connection, dataSourceName,
				synchronizationManager);
		Class<?>[] interfaces;
		// CallableStatement is tested first because it extends PreparedStatement; testing in the
		// other order would leave the callable methods off the proxy.
		if (target instanceof CallableStatement) {
			interfaces = new Class[] { StatementWrapper.class, CallableStatement.class };
		} else if (target instanceof PreparedStatement) {
			interfaces = new Class[] { StatementWrapper.class, PreparedStatement.class };
		} else {
			interfaces = new Class[] { StatementWrapper.class };
		}
		handler.wrapper = (StatementWrapper) Proxy.newProxyInstance(StatementWrapper.class.getClassLoader(),
				interfaces, handler);
		for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
			sync.onCreate(handler.wrapper);
		}
		return handler.wrapper;
	}

	Object invokeTarget(String name, Method method, Object[] args) throws Throwable {
		// getConnection returns the connection wrapper passed in, not the driver's connection.
		if ("getDataSourceName".equals(name)) {
			return dataSourceName;
		}
		if ("getConnection".equals(name)) {
			return connection;
		}
		// Only the form with one String argument is recorded, and a prepared statement's
		// no-argument addBatch adds nothing here; the call still goes on to the target below.
		if ("addBatch".equals(name) && args != null && args.length == 1 && args[0] instanceof String) {
			batch.add((String) args[0]);
		} else if ("clearBatch".equals(name)) {
			batch.clear();
		}
		Object result;
		// Every method whose name starts with execute counts, for example executeQuery,
		// executeUpdate and executeBatch.
		if (name.startsWith("execute")) {
			String executeSql = executedSql(name, args);
			for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
				sync.beforeSqlExecute(wrapper, executeSql);
			}
			try {
				result = call(method, args);
			} catch (Exception e) {
				for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
					sync.afterSqlExecuteWithException(wrapper, executeSql, e);
				}
				throw e;
			}
			for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
				sync.afterSqlExecute(wrapper, executeSql);
			}
			// Cleared only after success, so a failed executeBatch leaves the recorded batch in
			// place.
			if ("executeBatch".equals(name)) {
				batch.clear();
			}
		} else {
			result = call(method, args);
		}
		// Covers execute results as well as calls such as getResultSet; with no result set
		// synchronizations the driver's result set is returned unwrapped.
		if (result instanceof ResultSet && synchronizationManager.hasResultSetSynchronizations()) {
			result = ResultSetWrapperHandler.newResultSetWrapper((ResultSet) result, wrapper, synchronizationManager);
		}
		return result;
	}

	/**
	 * The SQL of an execute call: its own SQL argument, else the statement's SQL, else the batch.
	 */
	private String executedSql(String name, Object[] args) {
		// Trace: executeQuery("select 1") gives "select 1"; execute() on a prepared statement
		// gives its SQL; executeBatch on a plain statement after addBatch("a") and addBatch("b")
		// gives "a;b".
		if (args != null && args.length > 0 && args[0] instanceof String) {
			return (String) args[0];
		}
		if (sql != null) {
			return sql;
		}
		if ("executeBatch".equals(name)) {
			StringBuffer buf = new StringBuffer();
			for (String s : batch) {
				if (buf.length() > 0)
					buf.append(';');
				buf.append(s);
			}
			return buf.toString();
		}
		// Any other execute call on a plain statement with no SQL argument reports null.
		return null;
	}

	void fireClose() {
		for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
			sync.onClose(wrapper);
		}
	}

	void fireException(Exception e) {
		for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
			sync.onException(wrapper, e);
		}
	}
}
