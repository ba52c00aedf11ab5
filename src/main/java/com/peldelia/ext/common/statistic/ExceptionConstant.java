/*
 * Holds statistic error codes as public static strings; the private constructor prevents
 * instances.
 */
package com.peldelia.ext.common.statistic;

public class ExceptionConstant {
	private ExceptionConstant(){
		
	}
	//错误码的格式是：模块的id（2位） + 错误码编号（6位）
	public static String UnknowStatisticType_20000000 = "20000000";
	public static String UnknowStatisticType_20000001 = "20000001";
}
