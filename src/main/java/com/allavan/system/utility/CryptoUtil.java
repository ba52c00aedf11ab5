/*
 * Encrypts and decrypts text with Triple DES under one fixed key built when the class loads, so
 * text encrypted here decrypts through this class in any process. Encryption goes UTF-8 bytes,
 * then cipher, then Base64; decryption reverses these steps.
 */
package com.allavan.system.utility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short texts (passwords in configuration files): Triple DES with the
 * platform's built-in key, cipher text written as Base64.
 */
public class CryptoUtil {

	private static final String ALGORITHM = "DESede";

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	/**
	 * DESede takes a 24-byte key, so the literal must encode to 24 ASCII bytes.
	 */
	private static final SecretKey KEY = new SecretKeySpec(
			"Back-end.platform#key.24".getBytes(StandardCharsets.US_ASCII), ALGORITHM);

	private CryptoUtil() {
	}

	public static String encrypt(String plainText) {
		try {
			// A fresh Cipher is made on each call because Cipher instances are not thread-safe.
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			byte[] data = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(data);
		} catch (Exception e) {
			// Any failure, including the NullPointerException of a null input, is rethrown as an
			// unchecked IllegalStateException carrying the cause.
			throw new IllegalStateException("Fails to encrypt", e);
		}
	}

	public static String decrypt(String cipherText) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			// The MIME decoder ignores line breaks and other characters outside the Base64
			// alphabet, so Base64 text wrapped across lines still decodes.
			byte[] data = cipher.doFinal(Base64.getMimeDecoder().decode(cipherText));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Fails to decrypt", e);
		}
	}
}
