package com.peldelia.common.distributedcache.utils;

/**
 * Helpers for the distributed cache keys.
 */
public class CommonUtils {

	/**
	 * True for the types whose String.valueOf form is used as the cache key: String, Character,
	 * Boolean and the numeric wrappers. False for null and every other type.
	 */
	public static boolean isBaseType(Object obj) {
		if (obj == null) {
			return false;
		}
		// Only these nine types count; any other type, BigDecimal or an enum for example, returns
		// false even though its String form is readable.
		return obj instanceof String || obj instanceof Character || obj instanceof Boolean
				|| obj instanceof Byte || obj instanceof Short || obj instanceof Integer
				|| obj instanceof Long || obj instanceof Float || obj instanceof Double;
	}
}
