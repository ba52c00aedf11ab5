package com.peldelia.common.distributedcache.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Byte forms of the keys, values and channel names sent to Redis. Key strings are UTF-8, the
 * encoding Jedis uses for String commands, so a key written as bytes is found by its String form
 * (cluster slot, clean). Values and non-base keys use Java serialization.
 */
public class DataSerializeUtils {

	public static byte[] serializeKey(String key) {
		return stringToBytes(key);
	}

	public static byte[] stringToBytes(String str) {
		// A null string gives null, not an empty array, so callers must handle a null key
		// themselves.
		if (str == null) {
			return null;
		}
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] serializeValue(Object value) {
		return objectSerialize(value);
	}

	/**
	 * Null (a miss) gives null.
	 */
	public static Object deserializedValue(byte[] bytes) {
		return objectDeserialized(bytes);
	}

	/**
	 * @throws IllegalArgumentException when the object is not Serializable
	 */
	public static byte[] objectSerialize(Object obj) {
		// Null passes this check and is written as a null reference, so serializeValue(null)
		// returns a non-null array that deserializes back to null.
		if (obj != null && !(obj instanceof Serializable)) {
			throw new IllegalArgumentException("Object is not serializable: " + obj.getClass().getName());
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			// Closing flushes the buffered object data; toByteArray must come after close, or the
			// tail of the stream may be missing.
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Serialize object failed", e);
		}
	}

	/**
	 * Null gives null.
	 */
	public static Object objectDeserialized(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return ois.readObject();
			} finally {
				// Runs even when readObject throws, so the stream is closed on every path.
				ois.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Deserialize object failed", e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Deserialize object failed", e);
		}
	}
}
