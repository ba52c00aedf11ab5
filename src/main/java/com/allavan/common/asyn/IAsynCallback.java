package com.allavan.common.asyn;

import java.io.Serializable;

/**
 * <p>
 * 名称： com.allavan.common.asyn.IAsynCallback.java <br>
 * </p>
 * <p>
 * 功能描述：异步方法调用回调接口.
 * </p>
 * <p>
 * 所有实现接口：无.<br>
 * 使用的现有类：java.io.Serializable.<br>
 * 使用的现有方法：无.<br>
 * 使用的现有属性：无.<br>
 * 访问的外部服务：无.<br>
 * </p>
 * <p>
 * 方法摘要：
 * </p>
 * <p>
 *   doCallBack
 * </p>
 * <p>
 * 内部类摘要：
 * </p>
 * <p>
 *  NullAsynCallback
 * </p>
 * <p>
 * 修订描述：无.
 * </p>
 *
 * @see java.io.Serializable
 * @see com.allavan.common.asyn.AsynMethodTemplate
 */
public interface IAsynCallback extends Serializable {

    /**
     * <p>
     * 名称：doCallBack
     * </p>
     * <p>
     * 功能描述：执行异步调用回调.
     * </p>
     * <p>
     * 参数列表：<br>
     *   Object result - 调用结果. <br>
     *   Throwable throwable - 调用出错信息. <br>
     * </p>
     *
     * @param  result 调用结果
     * @param  throwable 调用出错信息
     * 
     */
    public void doCallBack(Object result, Throwable throwable);

    /**
     * <p>
	 * 名称：NullAsynCallback<br>
	 * </p>
	 * <p>
	 * 功能描述：异步方法调用回调接口的默认实现，不执行任何回调.
	 * </p>
     *
	 * @see com.allavan.common.asyn.IAsynCallback
     */
    public class NullAsynCallback implements IAsynCallback {

		/**
		 * serialVersionUID.
		 */
		private static final long serialVersionUID = -3219948856615258903L;

		/**
         * <p>
         * 名称：INSTANCE.
         * </p>
         * <p>
         * 功能描述：IAsynCallback实例.
         * </p>
         * <p>
         * 所有实现接口：无.<br>
         * 使用的现有类：com.allavan.common.asyn.IAsynCallback.<br>
         * 使用的现有方法：无.<br>
         * 使用的现有属性：无.<br>
         * 访问的外部服务：无.<br>
         * </p>
         * <p>
         * 修订描述：无.
         * </p>
         *
         * @see com.allavan.common.asyn.IAsynCallback
         */
        public static final IAsynCallback INSTANCE = new IAsynCallback.NullAsynCallback();

        /**
    	 * <p>
    	 * 名称：NullAsynCallback.
    	 * </p>
    	 * <p>
    	 * 功能描述：构造函数.
    	 * </p>
    	 *
         */
        private NullAsynCallback() {
            // 私有构造函数，NullAsynCallback静态实例
        }

        /**
    	 * <p>
    	 * 名称：doCallBack.
    	 * </p>
    	 * <p>
    	 * 功能描述：AsynCallback实现.
    	 * </p>
    	 * <p>
    	 * 参数列表：<br>
    	 *  Object result - 调用结果. <br>
         *  Throwable throwable - 调用错误信息. <br>
    	 * </p>
    	 *
    	 * @param   result	调用结果
    	 * @param   throwable 	调用错误信息
    	 * 
         */
        public void doCallBack(Object result, Throwable throwable) {
            // 什么都不做
        }
    }
}
