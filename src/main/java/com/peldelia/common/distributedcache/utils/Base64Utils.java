/*
 * Converts byte arrays to Base64 text and back, through one encoder and one decoder kept in static
 * fields and shared by every caller.
 */
package com.peldelia.common.distributedcache.utils;

import com.peldelia.ext.infra.security.BASE64Decoder;
import com.peldelia.ext.infra.security.BASE64Encoder;

public class Base64Utils {
	private static BASE64Encoder encoder = new BASE64Encoder();
	private static BASE64Decoder decoder = new BASE64Decoder();

	public static String getBase64(byte[] bytes) {
		String result = null;
		// A null array returns null without calling the encoder; the same holds for a null string
		// in getFromBase64.
		if (bytes != null) {
			result = encoder.encode(bytes);
		}
		return result;
	}

	public static byte[] getFromBase64(String str) {
		byte[] bytes = null;
		if (str != null) {
			bytes = decoder.decodeBuffer(str);
		}
		return bytes;
	}
}
