package com.allavan.common.asyn;

import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.system.method.IPortableCaller;
import com.peldelia.common.asyn.impl.JmsAsynInvoker;
import com.peldelia.common.asyn.impl.ThreadAsynInvoker;
import com.peldelia.ext.system.method.LocalMethodCaller;

import java.util.Properties;

/**
 * <p>
 * 名称： com.allavan.common.asyn.AsynMethodTemplateFactory.java
 * </p>
 * <p>
 * 功能描述：异步方法调用模板创建工厂.
 * </p>
 * <p>
 * 方法摘要：
 * </p>
 * <p>
 * public static AsynMethodTemplate createThreadAsynMethodTemplate() <br>
 * public static AsynMethodTemplate createThreadAsynMethodTemplate(IPortableCaller caller) <br>
 * public static AsynMethodTemplate createJmsAsynMethodTemplate() <br>
 * public static AsynMethodTemplate createJmsAsynMethodTemplate(Properties jndiEnvironment) <br>
 * public static AsynMethodTemplate createJmsAsynMethodTemplate(String invokerAppName, <br>             Properties jndiEnvironment) <br>
 * public static AsynMethodTemplate createThreadAsynMethodTemplate(IMUODataContext muoContext) <br>
 * public static AsynMethodTemplate createThreadAsynMethodTemplate(IMUODataContext muoContext, <br>             IPortableCaller caller) <br>
 * public static AsynMethodTemplate createJmsAsynMethodTemplate(IMUODataContext muoContext) <br>
 * public static AsynMethodTemplate createJmsAsynMethodTemplate(IMUODataContext muoContext, <br>             Properties jndiEnvironment) <br>
 * public static AsynMethodTemplate createJmsAsynMethodTemplate(IMUODataContext muoContext, <br>             String invokerAppName, Properties jndiEnvironment) <br>
 * </p>
 *
 * @see com.allavan.common.asyn.AsynMethodTemplate
 */
public class AsynMethodTemplateFactory {
	/**
	 * <p>
	 * 名称：createThreadAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：使用默认的异步方法调用实现, 用于线程调用方法
	 * </p>
	 * <p>
	 * 参数列表：无.
	 * </p>
	 *
	 * @return AsynMethodTemplate
	 */
	public static AsynMethodTemplate createThreadAsynMethodTemplate() {
		// The no-argument thread form uses LocalMethodCaller's shared instance as the method
		// caller.
		return createThreadAsynMethodTemplate(LocalMethodCaller.getInstance());
	}
	
	/**
	 * <p>
	 * 名称：createThreadAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：使用默认的异步方法调用实现
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IPortableCaller caller - 方法调用者. <br>
	 * </p>
	 *
	 * @param  caller	方法调用者
	 * 
	 * @return AsynMethodTemplate
	 */
	public static AsynMethodTemplate createThreadAsynMethodTemplate(IPortableCaller caller) {
		// This takes the constructor that captures the current thread's context; with a thread
		// invoker it throws a RuntimeException when that context is null.
		return new AsynMethodTemplate(new ThreadAsynInvoker(caller));
	}
	
	/**
	 * <p>
	 * 名称：createJmsAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：创建默认消息定向，消息属性的方式异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：无.
	 * </p>
	 *
	 * @return  AsynMethodTemplate
	 */
	public static AsynMethodTemplate createJmsAsynMethodTemplate() {
		// The cast picks the Properties overload among same-arity overloads; without it a bare
		// null would be ambiguous against the IMUODataContext overload.
		return createJmsAsynMethodTemplate((Properties) null);
	}
	
	/**
	 * <p>
	 * 名称：createJmsAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：直接发送消息，消息属性的方式异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Properties jndiEnvironment - JNDI参数. <br>
	 * </p>
	 *
	 * @param   jndiEnvironment - JNDI参数
	 * 
	 * @return AsynMethodTemplate
	 * @see #createJmsAsynMethodTemplate(String, Properties)
	 */
	public static AsynMethodTemplate createJmsAsynMethodTemplate(Properties jndiEnvironment) {
		// The cast again selects the (String, Properties) overload rather than (IMUODataContext,
		// Properties); a null app name is passed on to the invoker as is.
		return createJmsAsynMethodTemplate((String) null, jndiEnvironment);
	}

	/**
	 * <p>
	 * 名称：createJmsAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：按指定的消息定向，消息属性的方式异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   String invokerAppName - 应用名称. <br>
	 *   Properties jndiEnvironment - JNDI参数. <br>
	 * </p>
	 *
	 * @param  invokerAppName	应用名称
	 * @param  jndiEnvironment	JNDI参数
	 * 
	 * @return AsynMethodTemplate
	 */
	public static AsynMethodTemplate createJmsAsynMethodTemplate(
			String invokerAppName, Properties jndiEnvironment) {
		// For a JMS invoker a missing current context does not throw; the template is simply built
		// with a null context.
		return new AsynMethodTemplate(new JmsAsynInvoker(invokerAppName, jndiEnvironment));
	}
	
	/**
	 * <p>
	 * 名称：createThreadAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：用指定的MUOContext创建异步方法调用模板.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IMUODataContext muoContext - muo数据上下文. <br>
	 * </p>
	 *
	 * @param  muoContext	muo数据上下文
	 * 
	 * @return AsynMethodTemplate
	 * @see #createThreadAsynMethodTemplate(IMUODataContext, IPortableCaller)
	 */
	public static AsynMethodTemplate createThreadAsynMethodTemplate(IMUODataContext muoContext) {
		// Same default caller as the context-free thread form, but the supplied context is used
		// instead of the current one.
		return createThreadAsynMethodTemplate(muoContext, LocalMethodCaller.getInstance());
	}
	
	/**
	 * <p>
	 * 名称：createThreadAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：用指定的MUOContext创建异步方法调用模板.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IMUODataContext muoContext - muo数据上下文. <br>
	 *   IPortableCaller caller - 方法调用实现. <br>
	 * </p>
	 *
	 * @param  muoContext	muo数据上下文
	 * @param  caller	方法调用实现
	 * 
	 * @return AsynMethodTemplate
	 */
	public static AsynMethodTemplate createThreadAsynMethodTemplate(IMUODataContext muoContext, IPortableCaller caller) {
		// The context passed here is cloned by the template; a null one makes this throw a
		// RuntimeException because the invoker is a thread invoker.
		return new AsynMethodTemplate(muoContext, new ThreadAsynInvoker(caller));
	}
	
	/**
	 * <p>
	 * 名称：createJmsAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：用指定的MUOContext创建异步方法调用模板.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IMUODataContext muoContext - muo数据上下文. <br>
	 * </p>
	 *
	 * @param  muoContext	muo数据上下文
	 * 
	 * @return AsynMethodTemplate
	 * @see #createJmsAsynMethodTemplate(IMUODataContext, String, Properties)
	 */
	public static AsynMethodTemplate createJmsAsynMethodTemplate(IMUODataContext muoContext) {
		// A single null is unambiguous here because only the (IMUODataContext, Properties)
		// overload has two parameters with a context first.
		return createJmsAsynMethodTemplate(muoContext, null);
	}
	
	/**
	 * <p>
	 * 名称：createJmsAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：用指定的MUOContext创建异步方法调用模板.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IMUODataContext muoContext - muo数据上下文. <br>
	 *   Properties jndiEnvironment - JNDI参数. <br>
	 * </p>
	 *
	 * @param   muoContext	muo数据上下文
	 * @param   jndiEnvironment	JNDI参数
	 * 
	 * @return AsynMethodTemplate
	 * @see #createJmsAsynMethodTemplate(IMUODataContext, String, Properties)
	 */
	public static AsynMethodTemplate createJmsAsynMethodTemplate(IMUODataContext muoContext, Properties jndiEnvironment) {
		// Null app name and the given JNDI environment are passed to the three-argument form.
		return createJmsAsynMethodTemplate(muoContext, null, jndiEnvironment);
	}
	
	/**
	 * <p>
	 * 名称：createJmsAsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：用指定的MUOContext创建异步方法调用模板.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IMUODataContext muoContext - muo数据上下文. <br>
	 *   String invokerAppName	- 调用应用名称. <br>
	 *   Properties jndiEnvironment - JNDI参数. <br>
	 * </p>
	 *
	 * @param  muoContext	muo数据上下文
	 * @param  invokerAppName	应用名称
	 * @param  jndiEnvironment	JNDI参数
	 * 
	 * @return AsynMethodTemplate AsynMethodTemplate
	 */
	public static AsynMethodTemplate createJmsAsynMethodTemplate(
			IMUODataContext muoContext, String invokerAppName, Properties jndiEnvironment) {
		// With a JMS invoker a null context is allowed and yields a template that sends a null
		// context with each call.
		return new AsynMethodTemplate(muoContext, new JmsAsynInvoker(invokerAppName, jndiEnvironment));
	}
	
}
