package com.allavan.data.datacontext;

/**
 * A data context of the current request (flow, pageflow ...), kept on the thread's {@link ContextStack}.
 */
public interface IDataContext {

	/**
	 * @return the qualified name of the context
	 */
	public String getName();
}
