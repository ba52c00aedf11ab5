package com.peldelia.ext.infra.connection;

import com.allavan.infra.connection.IResultSetSynchronization;
import com.allavan.infra.connection.ISynchronizationManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Backs a result set of a {@link StatementWrapper} when result set synchronizations exist: tells
 * them of its creation, close and errors; getStatement returns the statement wrapper.
 */
class ResultSetWrapperHandler implements InvocationHandler {

	private ResultSet target;

	private StatementWrapper statement;

	private ISynchronizationManager synchronizationManager;

	private ResultSet wrapper;

	private boolean closed = false;

	private ResultSetWrapperHandler(ResultSet target, StatementWrapper statement,
			ISynchronizationManager synchronizationManager) {
		this.target = target;
		this.statement = statement;
		this.synchronizationManager = synchronizationManager;
	}

	static ResultSet newResultSetWrapper(ResultSet target, StatementWrapper statement,
			ISynchronizationManager synchronizationManager) {
		ResultSetWrapperHandler handler = new ResultSetWrapperHandler(target, statement, synchronizationManager);
		handler.wrapper = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
				new Class[] { ResultSet.class }, handler);
		for (IResultSetSynchronization sync : synchronizationManager.getResultSetSynchronizations()) {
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
			return "ResultSetWrapper" + target;
		}
		if ("getStatement".equals(name)) {
			return statement;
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
			for (IResultSetSynchronization sync : synchronizationManager.getResultSetSynchronizations()) {
				sync.onClose(wrapper);
			}
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof Exception) {
				for (IResultSetSynchronization sync : synchronizationManager.getResultSetSynchronizations()) {
					sync.onException(wrapper, (Exception) cause);
				}
			}
			throw cause;
		}
	}
}
