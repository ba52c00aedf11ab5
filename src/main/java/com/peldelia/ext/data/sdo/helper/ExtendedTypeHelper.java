package com.peldelia.ext.data.sdo.helper;

import commonj.sdo.Type;
import commonj.sdo.helper.TypeHelper;

/**
 * The SDO types defined in this runtime, looked up by qualified name ({@code <uri>.<name>}) through
 * the SDO implementation's type helper.
 */
public class ExtendedTypeHelper {

	public static final ExtendedTypeHelper eINSTANCE = new ExtendedTypeHelper();

	private ExtendedTypeHelper() {
	}

	/**
	 * @return the type, null when none is defined under the name
	 */
	public Type getType(String qualifiedName) {
		// Splits at the last dot, so "a.b.C" gives URI "a.b" and name "C"; a name without a dot
		// throws.
		int dot = qualifiedName.lastIndexOf('.');
		return TypeHelper.INSTANCE.getType(qualifiedName.substring(0, dot), qualifiedName.substring(dot + 1));
	}
}
