package com.allavan.data.datacontext;

/**
 * The user of the current request.
 */
public interface IUserObject {

	/**
	 * Any of these may be null. UserObject leaves unset fields null.
	 */
	public String getUserId();

	public String getUserName();

	public String getUserRemoteIP();
}
