package com.allavan.data.datacontext;

import java.io.Serializable;

/**
 * The MUO (user object) data context of a thread; it is cloned and carried to asynchronous calls.
 */
public interface IMUODataContext extends Serializable, Cloneable {

	public IUserObject getUserObject();

	/**
	 * Redeclared public so callers can clone through the interface type.
	 */
	public Object clone() throws CloneNotSupportedException;
}
