package com.peldelia.ext.data.sdo.helper;

import commonj.sdo.Type;

/**
 * The SDO types defined in this runtime, looked up by qualified name ({@code <uri>.<name>}). This
 * back end defines none.
 */
public class ExtendedTypeHelper {

	public static final ExtendedTypeHelper eINSTANCE = new ExtendedTypeHelper();

	private ExtendedTypeHelper() {
	}

	/**
	 * @return the type, null when none is defined under the name
	 */
	public Type getType(String qualifiedName) {
		return null;
	}
}
