package com.allavan.data.datacontext;

/**
 * The session data of the current request.
 */
public interface ISessionMap {

	/**
	 * @return the user logged in on this session, null if none
	 */
	public IUserObject getUserObject();
}
