package com.allavan.system.method;

/**
 * Carries out a portable call; the method's exception comes back in the result.
 */
public interface IPortableCaller {

	/**
	 * The method's exception is returned in the result, not thrown; MethodTemplate rethrows it.
	 */
	IPortableResult<?> call(IPortableInput input);
}
