/*
 * Runtime exception for scheduling failures, carrying an error code, optional message parameters
 * and the cause to EOSRuntimeException.
 */
package com.peldelia.ext.common.schedule;

import com.allavan.system.exception.EOSRuntimeException;

/**
 * 调度运行时异常.
 */
public class ScheduleRuntimeException extends EOSRuntimeException {

	private static final long serialVersionUID = -3036412860396815325L;

	public ScheduleRuntimeException(String code, Throwable cause) {
		super(code, cause);
	}

	public ScheduleRuntimeException(String code, String[] params, Throwable cause) {
		super(code, params, cause);
	}
}
