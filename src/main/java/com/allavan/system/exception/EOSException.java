/*
 * Checked counterpart of EOSRuntimeException: it holds a code and an optional text and builds its
 * message only when asked, through the static helpers of that class.
 */
package com.allavan.system.exception;

/**
 * Checked platform exception carrying an error code; message as {@link EOSRuntimeException}.
 */
public class EOSException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	private String text;

	public EOSException(String code) {
		this(code, (String) null);
	}

	public EOSException(String code, Object[] params) {
		this(code, EOSRuntimeException.formatParams(params));
	}

	public EOSException(String code, String message) {
		this.code = code;
		this.text = message;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		// No constructor here sets a cause, so unless initCause is called the text alone decides
		// the message; code "E1" with no text gives "[E1]".
		return EOSRuntimeException.buildMessage(code, text, getCause());
	}
}
