package com.allavan.system.method;

/**
 * Calls methods through an {@link IPortableCaller}, returning the value or throwing the method's
 * exception. A class without interfaces and with a no-arg constructor, so it can be proxied by
 * subclassing.
 */
public class MethodTemplate {

	private IPortableCaller caller;

	/**
	 * Only for subclass proxies. caller stays null, so such a subclass must supply the call
	 * itself.
	 */
	protected MethodTemplate() {
	}

	public MethodTemplate(IPortableCaller caller) {
		this.caller = caller;
	}

	/**
	 * The instance is the target; no class name is set.
	 */
	public Object callMethod(Object target, String methodName, Class[] paramTypes, Object[] args) throws Throwable {
		IPortableInput input = new IPortableInput.DefaultImpl();
		input.setTarget(target);
		input.setMethodName(methodName);
		input.setParamTypes(paramTypes);
		input.setArguments(args);
		return callMethod(input);
	}

	public Object callMethod(Object target, String methodName, Object[] args) throws Throwable {
		// Null parameter types leave them to be chosen from the arguments.
		return callMethod(target, methodName, null, args);
	}

	public Object callMethod(String className, String methodName, Class[] paramTypes, Object[] args) throws Throwable {
		IPortableInput input = new IPortableInput.DefaultImpl();
		input.setTargetClassName(className);
		input.setMethodName(methodName);
		input.setParamTypes(paramTypes);
		input.setArguments(args);
		return callMethod(input);
	}

	public Object callMethod(String className, String methodName, Object[] args) throws Throwable {
		return callMethod(className, methodName, null, args);
	}

	public Object callMethod(IPortableInput input) throws Throwable {
		IPortableResult<?> result = caller.call(input);
		// The method's own exception is rethrown unwrapped. value() is read only when no exception
		// came back.
		if (result.getException() != null) {
			throw result.getException();
		}
		return result.value();
	}
}
