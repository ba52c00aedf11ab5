package com.peldelia.ext.common.schedule;

/**
 * Codes have 8 digits: the 2-digit module id 13 followed by a 6-digit number.
 */
public class ExceptionConstant {
	private ExceptionConstant() {

	}

	// 错误码的格式是：模块的id（2位） + 错误码编号（6位）
	/**
	 * A scheduler operation failed; the parameter names the operation.
	 */
	public static String SCHEDULING_13106070 = "13106070";

	/**
	 * Adding a task failed.
	 */
	public static String SCHEDULING_13106090 = "13106090";
}
