package com.allavan.data.datacontext;

/**
 * The MUO data context holding the user object of a thread.
 */
public class MUODataContext implements IMUODataContext {

	private static final long serialVersionUID = 1L;

	private final IUserObject userObject;

	public MUODataContext(IUserObject userObject) {
		this.userObject = userObject;
	}

	public IUserObject getUserObject() {
		return userObject;
	}

	public Object clone() throws CloneNotSupportedException {
		// Cloneable comes through IMUODataContext, so this does not throw. The copy shares the
		// same user object.
		return super.clone();
	}
}
