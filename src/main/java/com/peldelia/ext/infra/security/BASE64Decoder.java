package com.peldelia.ext.infra.security;

import java.util.Base64;

/**
 * Base64 decoder; ignores line breaks and other characters outside the alphabet.
 */
public class BASE64Decoder {

	public byte[] decodeBuffer(String text) {
		// A null text throws NullPointerException; characters outside the alphabet are skipped.
		return Base64.getMimeDecoder().decode(text);
	}
}
