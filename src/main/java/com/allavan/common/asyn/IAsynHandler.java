package com.allavan.common.asyn;

import java.util.concurrent.TimeoutException;

/**
 * <p>
 * 名称： com.allavan.common.asyn.IAsynHandler.java <br>
 * </p>
 * <p>
 * 功能描述：异步方法调用Handler接口，表示异步调用的返回结果.
 * </p>
 * <p>
 * 所有实现接口：无.<br>
 * 使用的现有类：java.util.concurrent.TimeoutException.<br>
 * 使用的现有方法：无.<br>
 * 使用的现有属性：无.<br>
 * 访问的外部服务：无.<br>
 * </p>
 * <p>
 *   方法摘要：<br>
 *   getObject <br>
 *   getObject <br>
 *   isCompleted <br>
 * </p>
 * <p>
 * 修订描述：无.
 * </p>
 */
public interface IAsynHandler {
    /**
     * <p>
     * 名称：getObject.
     * </p>
     * <p>
     * 功能描述：获得异步调用结果，如果没有完成异步调用，则一直等待异步调用结果.
     * </p>
     * <p>
     * 参数列表：<br>
     *   无. <br>
	 * </p>
     * 
     * @return Object
     * @throws Exception
     */
    public Object getObject() throws Exception;

    /**
	 * <p>
	 * 名称：getObject.
	 * </p>
	 * <p>
	 * 功能描述：获得异步调用结果,如果没有完成异步调用，则等待指定的时间.
	 * </p>
     * <p>
     * 参数列表：<br>
     *   long timeOut. <br>
     * </p>
     * 
	 * @param   timeOut	超过等待时间
	 * 
     * @return  Object
     * @throws  TimeoutException
     * @throws  Exception
     */
    public Object getObject(long timeOut) throws TimeoutException, Exception;

    /**
	 * <p>
	 * 名称：isCompleted.
	 * </p>
	 * <p>
	 * 功能描述：判断是否完成异步调用.
	 * </p>
     * <p>
     * 参数列表：<br>
     *   无. <br>
	 * </p>
	 *
     * @return  boolean
     */
    public boolean isCompleted();

}
