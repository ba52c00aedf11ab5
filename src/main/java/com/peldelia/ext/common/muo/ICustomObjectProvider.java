package com.peldelia.ext.common.muo;

import com.allavan.data.datacontext.IUserObject;

import java.io.Serializable;

public interface ICustomObjectProvider extends Serializable {

	/**
	 * Returns the user object to stand in for the given user type.
	 */
	public IUserObject getVirtualUserObject(String userType);
}
