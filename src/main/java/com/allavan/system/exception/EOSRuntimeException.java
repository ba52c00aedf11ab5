package com.allavan.system.exception;

/**
 * Unchecked platform exception carrying an error code; the message reads "[code] text", the text
 * being the given message, else the given parameters, else the cause.
 */
public class EOSRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String code;

	private String text;

	public EOSRuntimeException(String code) {
		this(code, (String) null, null);
	}

	public EOSRuntimeException(String code, String message) {
		this(code, message, null);
	}

	public EOSRuntimeException(String code, Object[] params) {
		this(code, params, null);
	}

	public EOSRuntimeException(String code, Throwable cause) {
		this(code, (String) null, cause);
	}

	public EOSRuntimeException(Throwable cause) {
		// With no code the message is the cause's toString alone.
		this(null, (String) null, cause);
	}

	public EOSRuntimeException(String code, Object[] params, Throwable cause) {
		this(code, formatParams(params), cause);
	}

	public EOSRuntimeException(String code, String message, Throwable cause) {
		super(cause);
		this.code = code;
		this.text = message;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return buildMessage(code, text, getCause());
	}

	/**
	 * No message bundle: the parameters are joined, separated by commas.
	 */
	static String formatParams(Object[] params) {
		// Null or empty params give null text, so the cause or the code alone makes the message.
		if (params == null || params.length == 0) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				buf.append(", ");
			}
			// A null param appends as "null".
			buf.append(params[i]);
		}
		return buf.toString();
	}

	static String buildMessage(String code, String text, Throwable cause) {
		// Example: code E01, no text and cause IOException("x") give "[E01] java.io.IOException:
		// x". With no code the text alone is returned, which may be null.
		if (text == null && cause != null) {
			text = cause.toString();
		}
		if (code == null) {
			return text;
		}
		return text == null ? "[" + code + "]" : "[" + code + "] " + text;
	}
}
