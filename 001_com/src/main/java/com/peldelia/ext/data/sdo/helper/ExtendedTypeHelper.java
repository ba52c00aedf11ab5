package com.peldelia.ext.data.sdo.helper;

import commonj.sdo.Type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the SDO types defined in this runtime, looked up by qualified name
 * ({@code <uri>.<name>}).
 */
public class ExtendedTypeHelper {

	public static final ExtendedTypeHelper eINSTANCE = new ExtendedTypeHelper();

	private final Map<String, Type> types = new ConcurrentHashMap<String, Type>();

	private ExtendedTypeHelper() {
	}

	public void define(Type type) {
		types.put(type.getURI() + "." + type.getName(), type);
	}

	/**
	 * @return the type, null when none is defined under the name
	 */
	public Type getType(String qualifiedName) {
		return types.get(qualifiedName);
	}
}
