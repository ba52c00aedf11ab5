package com.peldelia.common.schedule.impl.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a public method named by class and method name, chosen by the arguments given.
 */
public class MethodInvokerHelper {

	private MethodInvokerHelper() {
	}

	/**
	 * The class is loaded with the thread context loader, then with this class's loader. A static
	 * method is called on the class, any other on a new instance made by the no-arg constructor.
	 * An exception thrown by the method itself is rethrown as it is.
	 */
	public static Object invoke(String className, String methodName, Object[] args) throws Exception {
		if (args == null) {
			args = new Object[0];
		}
		Class<?> clazz = loadClass(className);
		Method method = findMethod(clazz, methodName, args);
		if (method == null) {
			throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " argument(s)");
		}
		Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.newInstance();
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
	}

	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(className, true, loader);
			} catch (ClassNotFoundException e) {
				// try this class's loader below
			}
		}
		return Class.forName(className);
	}

	private static Method findMethod(Class<?> clazz, String methodName, Object[] args) {
		for (Method method : clazz.getMethods()) {
			if (!method.getName().equals(methodName)) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			if (types.length != args.length) {
				continue;
			}
			boolean match = true;
			for (int i = 0; i < types.length && match; i++) {
				match = accepts(types[i], args[i]);
			}
			if (match) {
				return method;
			}
		}
		return null;
	}

	/**
	 * A primitive parameter takes its boxed value, never null; any other takes null or an
	 * instance.
	 */
	private static boolean accepts(Class<?> type, Object arg) {
		if (arg == null) {
			return !type.isPrimitive();
		}
		if (type.isPrimitive()) {
			type = boxed(type);
		}
		return type.isInstance(arg);
	}

	private static Class<?> boxed(Class<?> type) {
		if (type == boolean.class) return Boolean.class;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return Void.class;
	}
}
