package com.peldelia.ext.infra.security;

import java.util.Base64;

/**
 * Base64 encoder; writes no line breaks (the text is used inside keys).
 */
public class BASE64Encoder {

	public String encode(byte[] bytes) {
		// Basic encoder: padded output without line breaks, whatever the length.
		return Base64.getEncoder().encodeToString(bytes);
	}
}
