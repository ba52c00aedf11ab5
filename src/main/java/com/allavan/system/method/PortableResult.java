/*
 * Immutable pair of a call's returned value and thrown exception; MethodTemplate rethrows the
 * exception when it is non-null and otherwise returns the value.
 */
package com.allavan.system.method;

/**
 * The plain result of a portable call.
 */
public class PortableResult<T> implements IPortableResult<T> {

	private final T value;

	private final Throwable exception;

	public PortableResult(T value, Throwable exception) {
		this.value = value;
		this.exception = exception;
	}

	public T value() {
		return value;
	}

	public Throwable getException() {
		return exception;
	}
}
