/*
 * Reports cache failures as an unchecked exception, passing the error code, optional message
 * parameters and cause straight to EOSRuntimeException.
 */
package com.allavan.common.cache;

import com.allavan.system.exception.EOSRuntimeException;

/**
 * 缓存相关运行时异常.
 */
public class CacheRuntimeException extends EOSRuntimeException {

	private static final long serialVersionUID = 4310458302311637227L;

	public CacheRuntimeException(String code, Object[] params) {
		super(code, params);
	}

	public CacheRuntimeException(String code, Object[] params, Throwable cause) {
		super(code, params, cause);
	}

	public CacheRuntimeException(String code, Throwable cause) {
		super(code, cause);
	}
}
