package com.peldelia.ext.infra.connection;

import com.allavan.infra.connection.IResultSetSynchronization;
import com.allavan.infra.connection.IStatementSynchronization;
import com.allavan.infra.connection.ISynchronizationManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs a {@link StatementWrapper}: around each execute call the statement synchronizations get
 * beforeSqlExecute and then exactly one of the two after callbacks, with the wrapper itself.
 */
class StatementWrapperHandler implements InvocationHandler {

	private Statement target;

	/**
	 * SQL of a prepared or callable statement, null for a plain statement.
	 */
	private String sql;

	private List<String> batch = new ArrayList<String>();

	private ConnectionWrapper connection;

	private String dataSourceName;

	private ISynchronizationManager synchronizationManager;

	private StatementWrapper wrapper;

	private boolean closed = false;

	private StatementWrapperHandler(Statement target, String sql, ConnectionWrapper connection,
			String dataSourceName, ISynchronizationManager synchronizationManager) {
		this.target = target;
		this.sql = sql;
		this.connection = connection;
		this.dataSourceName = dataSourceName;
		this.synchronizationManager = synchronizationManager;
	}

	/**
	 * Wraps the statement, keeping its kind (plain, prepared or callable), and fires onCreate.
	 */
	static StatementWrapper newStatementWrapper(Statement target, String sql, ConnectionWrapper connection,
			String dataSourceName, ISynchronizationManager synchronizationManager) {
		StatementWrapperHandler handler = new StatementWrapperHandler(target, sql, connection, dataSourceName,
				synchronizationManager);
		Class<?>[] interfaces;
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

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(name)) {
				return proxy == args[0];
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			return "StatementWrapper[" + dataSourceName + "]" + target;
		}
		if ("getDataSourceName".equals(name)) {
			return dataSourceName;
		}
		if ("getConnection".equals(name)) {
			return connection;
		}
		if ("unwrap".equals(name)) {
			Class<?> iface = (Class<?>) args[0];
			if (iface.isInstance(proxy))
				return proxy;
			if (iface.isInstance(target))
				return target;
			throw new SQLException("not a wrapper for " + iface.getName());
		}
		if ("isWrapperFor".equals(name)) {
			Class<?> iface = (Class<?>) args[0];
			return iface.isInstance(proxy) || iface.isInstance(target);
		}
		if ("close".equals(name)) {
			if (closed) {
				return null;
			}
			closed = true;
			for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
				sync.onClose(wrapper);
			}
			return call(method, args);
		}
		if ("addBatch".equals(name) && args != null && args.length == 1 && args[0] instanceof String) {
			batch.add((String) args[0]);
		} else if ("clearBatch".equals(name)) {
			batch.clear();
		}
		Object result;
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
			if ("executeBatch".equals(name)) {
				batch.clear();
			}
		} else {
			result = call(method, args);
		}
		if (result instanceof ResultSet && synchronizationManager.hasResultSetSynchronizations()) {
			result = ResultSetWrapperHandler.newResultSetWrapper((ResultSet) result, wrapper, synchronizationManager);
		}
		return result;
	}

	/**
	 * The SQL of an execute call: its own SQL argument, else the statement's SQL, else the batch.
	 */
	private String executedSql(String name, Object[] args) {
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
		return null;
	}

	/**
	 * Calls the target; an error is told to the statement synchronizations and thrown as is.
	 */
	private Object call(Method method, Object[] args) throws Exception {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof Exception) {
				for (IStatementSynchronization sync : synchronizationManager.getStatementSynchronizations()) {
					sync.onException(wrapper, (Exception) cause);
				}
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
	}
}
