package com.allavan.system.utility;

/**
 * File and resource name helpers.
 */
public class FilenameUtil {

	private FilenameUtil() {
	}

	/**
	 * The resource path of the class's package, e.g. "com/example/impl/" (no leading slash,
	 * trailing slash), for ClassLoader.getResource.
	 */
	public static String getPackagePath(Class<?> clazz) {
		String name = clazz.getName();
		int index = name.lastIndexOf('.');
		// The default package gives "", not "/". Nested class "a.b.C$D" gives "a/b/".
		return index < 0 ? "" : name.substring(0, index).replace('.', '/') + "/";
	}
}
