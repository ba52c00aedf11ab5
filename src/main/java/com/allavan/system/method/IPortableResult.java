package com.allavan.system.method;

/**
 * Outcome of a portable call: the returned value, or the exception the method threw.
 */
public interface IPortableResult<T> {

	T value();

	/**
	 * Null when the method returned normally; value() then holds its result.
	 */
	Throwable getException();
}
