package com.allavan.system.method;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A method call described as data: the target (an instance, else a class, else a class name), the
 * method name, the parameter types (null = chosen from the argument values), the arguments and
 * free properties travelling with the call. Serializable, so it can be sent in a message.
 */
public interface IPortableInput extends Serializable {

	Object getTarget();

	void setTarget(Object target);

	Class<?> getTargetClass();

	void setTargetClass(Class<?> targetClass);

	String getTargetClassName();

	void setTargetClassName(String targetClassName);

	String getMethodName();

	void setMethodName(String methodName);

	Class<?>[] getParamTypes();

	void setParamTypes(Class<?>[] paramTypes);

	Object[] getArguments();

	void setArguments(Object[] arguments);

	Object getProperty(String name);

	void setProperty(String name, Object value);

	/**
	 * The plain input.
	 */
	public static class DefaultImpl implements IPortableInput {

		private static final long serialVersionUID = 1L;

		/**
		 * The three target fields are independent: setting one leaves the others as they are.
		 */
		private Object target;

		private Class<?> targetClass;

		private String targetClassName;

		private String methodName;

		/**
		 * Null means the types are chosen from the argument values.
		 */
		private Class<?>[] paramTypes;

		private Object[] arguments;

		/**
		 * Properties start empty. An unset name reads as null, and setting a name again replaces
		 * its value. Values are serialized with the input, so they must be serializable when it is
		 * sent.
		 */
		private Map<String, Object> properties = new HashMap<String, Object>();

		public DefaultImpl() {
		}

		public Object getTarget() {
			return target;
		}

		public void setTarget(Object target) {
			this.target = target;
		}

		public Class<?> getTargetClass() {
			return targetClass;
		}

		public void setTargetClass(Class<?> targetClass) {
			this.targetClass = targetClass;
		}

		public String getTargetClassName() {
			return targetClassName;
		}

		public void setTargetClassName(String targetClassName) {
			this.targetClassName = targetClassName;
		}

		public String getMethodName() {
			return methodName;
		}

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public Class<?>[] getParamTypes() {
			return paramTypes;
		}

		public void setParamTypes(Class<?>[] paramTypes) {
			this.paramTypes = paramTypes;
		}

		public Object[] getArguments() {
			return arguments;
		}

		public void setArguments(Object[] arguments) {
			this.arguments = arguments;
		}

		public Object getProperty(String name) {
			return properties.get(name);
		}

		public void setProperty(String name, Object value) {
			properties.put(name, value);
		}
	}
}
