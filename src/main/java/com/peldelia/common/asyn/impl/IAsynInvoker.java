package com.peldelia.common.asyn.impl;

import com.allavan.common.asyn.IAsynCallback;
import com.allavan.common.asyn.IAsynHandler;
import com.allavan.system.method.IPortableInput;

/**
 * The definition of asynchronous invoker.<br>
 * 
 */
public interface IAsynInvoker {

	/**
	 * Invokes asynchronously.<br>
	 * 
	 * @param input the invocation input.
	 * @param callback the callback, may be <code>null</code>.
	 * @return the asynchronous handler.
	 */
	public IAsynHandler call(IPortableInput input, IAsynCallback callback);

}
