package com.peldelia.ext.infra.connection;

import com.allavan.infra.connection.ISynchronizationManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * The part the JDBC wrapper handlers share: the Object methods of the proxy, unwrap and
 * isWrapperFor over the proxy and its target, a close told to the synchronizations once, and
 * calls on the target whose errors are told to them.
 */
abstract class WrapperHandler implements InvocationHandler {

	final Object target;

	private final String label;

	final ISynchronizationManager synchronizationManager;

	private boolean closed = false;

	WrapperHandler(Object target, String label, ISynchronizationManager synchronizationManager) {
		this.target = target;
		this.label = label;
		this.synchronizationManager = synchronizationManager;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(name)) {
				// Two proxies are equal only when they are the same object; the target's equals is
				// never asked.
				return proxy == args[0];
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			// Of the Object methods a proxy passes on, only toString gets here: the label followed
			// by the target's string.
			return label + target;
		}
		if ("unwrap".equals(name)) {
			Class<?> iface = (Class<?>) args[0];
			// The proxy comes first, so a caller asking for an interface the proxy has keeps going
			// through this handler.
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
			// A second close does nothing: the synchronizations are told once and the target is
			// closed once.
			if (closed) {
				return null;
			}
			// Set before fireClose, so a close reached again from within fireClose returns at
			// once.
			closed = true;
			fireClose();
			return close(method, args);
		}
		// After close, isClosed answers true without asking the target; before it, the target
		// answers.
		if ("isClosed".equals(name) && closed) {
			return true;
		}
		return invokeTarget(name, method, args);
	}

	/**
	 * Calls the target; an error is told through {@link #fireException} and thrown as is.
	 */
	Object call(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			// Errors that are not Exceptions are rethrown as well, but not told to the
			// synchronizations.
			if (cause instanceof Exception) {
				fireException((Exception) cause);
			}
			throw cause;
		}
	}

	/**
	 * Closes the target, after the synchronizations were told.
	 */
	Object close(Method method, Object[] args) throws Throwable {
		return call(method, args);
	}

	/**
	 * Any other method of the wrapped kind.
	 */
	abstract Object invokeTarget(String name, Method method, Object[] args) throws Throwable;

	abstract void fireClose();

	abstract void fireException(Exception e);
}
