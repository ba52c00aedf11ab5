package com.allavan.system.utility;

/**
 * String helpers, all null-safe.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * True when the value is null or empty after trimming.
	 */
	public static boolean isNullOrBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * True only when text remains after trimming; a blank string gives false.
	 */
	public static boolean isNotNullAndBlank(String value) {
		return !isNullOrBlank(value);
	}

	/**
	 * True when the value is null or blank.
	 */
	public static boolean isNull(String value) {
		return isNullOrBlank(value);
	}

	/**
	 * Same as isNotNullAndBlank: a blank string counts as null.
	 */
	public static boolean isNotNull(String value) {
		return !isNull(value);
	}

	/**
	 * True when the value is null or of length 0.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * Joins the values as {@link String#valueOf(Object)} gives them.
	 */
	public static String concat(Object... values) {
		StringBuilder buf = new StringBuilder();
		// A null array gives "". Null elements are written as "null", e.g. concat("a", null, 1)
		// gives "anull1".
		if (values != null) {
			for (Object value : values) {
				buf.append(String.valueOf(value));
			}
		}
		return buf.toString();
	}

	/**
	 * Equal when both are null or both hold the same text.
	 */
	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Equal ignoring case; false when either is null.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a != null && b != null && a.equalsIgnoreCase(b);
	}
}
