package com.allavan.system.utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class loading and reflective calls.
 */
public class ClassUtil {

	private ClassUtil() {
	}

	/**
	 * Loads the named class with the given loader (the thread's context loader when null).
	 */
	public static Class getClass(ClassLoader loader, String className) throws ClassNotFoundException {
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		// Static initializers run on loading, since initialize is true.
		return Class.forName(className, true, loader);
	}

	/**
	 * Calls the named public method of the target; the method's own exception is thrown as it is.
	 */
	public static Object invokeMethod(Object target, String methodName, Class[] paramTypes, Object[] args)
			throws Throwable {
		// Only public methods, inherited ones included, are found on the runtime class; the
		// parameter types must match the declared ones exactly.
		Method method = target.getClass().getMethod(methodName, paramTypes);
		method.setAccessible(true);
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Callers see the method's own exception, not the reflection wrapper.
			throw e.getTargetException();
		}
	}
}
