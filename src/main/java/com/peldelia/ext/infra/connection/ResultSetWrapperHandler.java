/*
 * Turns a result set into a dynamic proxy whose handler reports its lifecycle to the manager's
 * result set synchronizations. newResultSetWrapper builds the handler, creates the proxy, stores
 * the proxy in the handler and only then fires onCreate. Calls on the proxy go through the base
 * handler, which calls back into fireClose, fireException and invokeTarget here.
 */
package com.peldelia.ext.infra.connection;

import com.allavan.infra.connection.IResultSetSynchronization;
import com.allavan.infra.connection.ISynchronizationManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

/**
 * Backs a result set of a {@link StatementWrapper} when result set synchronizations exist: tells
 * them of its creation, close and errors; getStatement returns the statement wrapper.
 */
class ResultSetWrapperHandler extends WrapperHandler {

	private StatementWrapper statement;

	/**
	 * The proxy itself, so synchronizations receive the wrapper rather than the raw result set; it
	 * is set only after the constructor returns.
	 */
	private ResultSet wrapper;

	private ResultSetWrapperHandler(ResultSet target, StatementWrapper statement,
			ISynchronizationManager synchronizationManager) {
		super(target, "ResultSetWrapper", synchronizationManager);
		this.statement = statement;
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

	Object invokeTarget(String name, Method method, Object[] args) throws Throwable {
		// Returns the wrapping statement, so callers never reach the driver's own statement
		// through the result set.
		if ("getStatement".equals(name)) {
			return statement;
		}
		return call(method, args);
	}

	void fireClose() {
		for (IResultSetSynchronization sync : synchronizationManager.getResultSetSynchronizations()) {
			sync.onClose(wrapper);
		}
	}

	void fireException(Exception e) {
		for (IResultSetSynchronization sync : synchronizationManager.getResultSetSynchronizations()) {
			sync.onException(wrapper, e);
		}
	}
}
