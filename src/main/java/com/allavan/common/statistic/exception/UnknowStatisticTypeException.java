/*
 * Signals a statistic type name that is not registered; each constructor passes its error code,
 * with either message parameters or a message, on to EOSException.
 */
package com.allavan.common.statistic.exception;

import com.allavan.system.exception.EOSException;

/**
 * 统计信息的类型不存在导致的异常
 */
public class UnknowStatisticTypeException extends EOSException {

	/**
     * <code>serialVersionUID</code> 
     */
    private static final long serialVersionUID = -3771138243802795472L;

	public UnknowStatisticTypeException(String code) {
		super(code);
	}

	public UnknowStatisticTypeException(String code, Object[] params) {
		super(code, params);
	}

	public UnknowStatisticTypeException(String code, String message) {
		super(code, message);
	}


}
