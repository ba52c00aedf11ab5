package com.peldelia.ext.data.sdo;

import java.util.UUID;

/**
 * Data helpers.
 */
public class DataUtil {

	private DataUtil() {
	}

	/**
	 * @return a new unique id, 32 hex characters
	 */
	public static String createID() {
		// For example, a 36-character UUID string loses its 4 hyphens, leaving 32.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
