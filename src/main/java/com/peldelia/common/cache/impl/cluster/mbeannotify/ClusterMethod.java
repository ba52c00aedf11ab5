/*
 * A serializable description of a method by name and parameter types, from which a receiver can
 * find the method again with getMethod.
 */
package com.peldelia.common.cache.impl.cluster.mbeannotify;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * 可序列化的方法描述: 方法名和参数类型.
 */
public class ClusterMethod implements Serializable {

	private static final long serialVersionUID = -6042938446018407418L;

	private String methodName;

	private Class<?>[] parameterTypes;

	public ClusterMethod(Method method) {
		this.methodName = method.getName();
		// Class objects serialize by name, so the receiver must be able to load each parameter
		// type.
		this.parameterTypes = method.getParameterTypes();
	}

	public String getMethodName() {
		return methodName;
	}

	public Class[] getParameterTypes() {
		return parameterTypes;
	}

	@Override
	public String toString() {
		// Example output: putValue(java.lang.Object,java.lang.Object,boolean).
		StringBuilder buf = new StringBuilder(methodName).append('(');
		for (int i = 0; i < parameterTypes.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(parameterTypes[i].getName());
		}
		return buf.append(')').toString();
	}
}
