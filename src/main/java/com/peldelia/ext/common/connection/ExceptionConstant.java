package com.peldelia.ext.common.connection;

/**
 * 数据源与连接的错误码.
 */
public class ExceptionConstant {
	/**
	 * The class only holds constants and is never instantiated.
	 */
	private ExceptionConstant(){
		
	}
	//错误码的格式是：模块的id（2位） + 错误码编号（6位）
	/**
	 * No data source could be found or it gave no connection.
	 */
	public static String CANNOT_FOUND_DATASOURCE_13102001 = "13102001";
	/**
	 * The data source has no licence.
	 */
	public static String NO_L7E_13102002 = "13102002";
}
