package com.peldelia.common.schedule.impl.base;

import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;
import com.peldelia.ext.system.method.LocalMethodCaller;

/**
 * Calls a public method named by class and method name, chosen by the arguments given.
 */
public class MethodInvokerHelper {

	private MethodInvokerHelper() {
	}

	/**
	 * Calls through {@link LocalMethodCaller}: the class is loaded with the thread context loader;
	 * a static method is called on the class, any other on a new instance made by the no-arg
	 * constructor. An exception thrown by the method itself is rethrown as it is.
	 */
	public static Object invoke(String className, String methodName, Object[] args) throws Exception {
		IPortableInput input = new IPortableInput.DefaultImpl();
		input.setTargetClassName(className);
		input.setMethodName(methodName);
		input.setArguments(args);
		IPortableResult<?> result = LocalMethodCaller.getInstance().call(input);
		Throwable e = result.getException();
		// Checked exceptions are rethrown unwrapped, as runtime ones are, so callers see the
		// method's own exception.
		if (e instanceof Exception) {
			throw (Exception) e;
		}
		// Anything else thrown is rethrown as an Error.
		if (e != null) {
			throw (Error) e;
		}
		return result.value();
	}
}
