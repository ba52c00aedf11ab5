package com.allavan.common.asyn;

import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.system.method.IPortableInput;
import com.peldelia.common.asyn.impl.IAsynInvoker;
import com.peldelia.common.asyn.impl.ThreadAsynInvoker;

/**
 * <p>
 * 名称： com.allavan.common.asyn.AsynMethodTemplate.java.
 * </p>
 * <p>
 * 功能描述：异步方法调用模板.
 * </p>
 * <p>
 * 构造函数摘要：
 * </p>
 * <p>
 *   protected AsynMethodTemplate(IAsynInvoker invoker)<br>
 *   protected AsynMethodTemplate(IMUODataContext muoContext, IAsynInvoker invoker) <br>
 * </p>
 * <p>
 * 方法摘要：
 * </p>
 * <p>
 * public IAsynHandler callMethod(Class targetClass, String methodName, Object[] args)<br>
 * public IAsynHandler callMethod(Class targetClass, String methodName,<br>              Object[] args, IAsynCallback callback) <br>
 * public IAsynHandler callMethod(Class targetClass, String methodName,<br>              Class[] paramTypes, Object[] args) <br>
 * public IAsynHandler callMethod(Class targetClass, String methodName,<br>              Class[] paramTypes, Object[] args, IAsynCallback callback) <br>
 * public IAsynHandler callMethod(Object target, String methodName,<br>              Object[] args) <br>
 * public IAsynHandler callMethod(Object target, String methodName, Object[] args,<br>              IAsynCallback callback) <br>
 * public IAsynHandler callMethod(Object target, String methodName,<br>              Class[] paramTypes, Object[] args) <br>
 * public IAsynHandler callMethod(Object target, String methodName,<br>              Class[] paramTypes, Object[] args, IAsynCallback callback) <br>
 * public IAsynHandler callMethod(String targetClassName, String methodName,<br>              Object[] args) <br>
 * public IAsynHandler callMethod(String targetClassName, String methodName,<br>              Object[] args, IAsynCallback callback) <br>
 * public IAsynHandler callMethod(String targetClassName, String methodName,<br>              Class[] paramTypes, Object[] args) <br>
 * public IAsynHandler callMethod(String targetClassName, String methodName,<br>              Class[] paramTypes, Object[] args, IAsynCallback callback) <br>
 * public IAsynHandler callMethod(IPortableInput input) <br>
 * public IAsynHandler callMethod(IPortableInput input, IAsynCallback callback) <br>
 * </p>
 *
 * @see com.peldelia.common.asyn.impl.IAsynInvoker
 * @see com.peldelia.common.asyn.impl.ThreadAsynInvoker
 * @see com.allavan.common.asyn.AsynMethodTemplateFactory
 */
public class AsynMethodTemplate {

	/**
	 * <p>
	 * 名称：muoContext.
	 * </p>
	 * <p>
	 * 功能描述：muoContext实例，用于记录调用信息.
	 * </p>
	 * <p>
	 * 所有实现接口：无.<br>
	 * 使用的现有类：com.allavan.data.datacontext.IMUODataContext.<br>
	 * 使用的现有方法：无.<br>
	 * 使用的现有属性：无.<br>
	 * 访问的外部服务：无.<br>
	 * </p>
	 * <p>
	 * 修订描述：无.
	 * </p>
	 *
	 * @see com.allavan.data.datacontext.IMUODataContext
	 */
	IMUODataContext muoContext;

	/**
	 * 
	 * <p>
	 * 名称：_invoker.
	 * </p>
	 * <p>
	 * 功能描述：异步方法调用接口，接口的实现在构造函数中传递进来.
	 * </p>
	 * <p>
	 * 所有实现接口：无.<br>
	 * 使用的现有类：com.peldelia.common.asyn.impl.IAsynInvoker.<br>
	 * 使用的现有方法：无.<br>
	 * 使用的现有属性：无.<br>
	 * 访问的外部服务：无.<br>
	 * </p>
	 * <p>
	 * 修订描述：无.
	 * </p>
	 *
	 * @see com.peldelia.common.asyn.impl.IAsynInvoker
	 */
	private final IAsynInvoker _invoker;

	/**
	 * <p>
	 * 名称：AsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：构造函数，必须参数.
	 * </p>
	 *
	 * @param invoker   异步方法调用接口的实现
	 */
	protected AsynMethodTemplate(IAsynInvoker invoker) {
		// The template captures the creating thread's MUO data context here, so a template must be
		// built on the thread whose context the asynchronous calls should carry, not on a worker
		// thread.
		IMUODataContext muo = DataContextManager.current().getMUODataContext();
		if (muo != null) {
			// If cloning fails, muoContext stays null and every later call sends a null context;
			// no exception is raised in that case.
			try {
				// 克隆当前MUOContext
				muoContext = (IMUODataContext) muo.clone();
			} catch(CloneNotSupportedException e) {
				// 克隆失败时muoContext保持为null
			}
		} else if(invoker != null && invoker instanceof ThreadAsynInvoker){
			// 线程方式运行时必须有MUOContext
			throw new RuntimeException("Current MUODataContext is null!");
		}
		// The invoker is stored without a null check; a null invoker is accepted here and only
		// fails when callMethod dispatches.
		_invoker = invoker;
	}

	/**
	 * <p>
	 * 名称：AsynMethodTemplate.
	 * </p>
	 * <p>
	 * 功能描述：构造函数.
	 * </p>
	 *
	 * @param muoContext	要复制的muoContext实体
	 * @param invoker	异步方法调用接口的实现
	 */
	protected AsynMethodTemplate(IMUODataContext muoContext, IAsynInvoker invoker) {
		// The caller's context is cloned rather than kept, so later changes to the passed object
		// do not reach calls made through this template.
		if (muoContext != null) {
			try {
				// 克隆传入的MUOContext
				this.muoContext = (IMUODataContext)muoContext.clone();
			} catch (CloneNotSupportedException e) {
				// A failed clone leaves muoContext null even for a thread invoker, so the null
				// check below does not catch this case.
				e.printStackTrace();
			}
		} else if(invoker != null && invoker instanceof ThreadAsynInvoker){
			// 线程方式运行时必须有MUOContext
			throw new RuntimeException("Current MUODataContext is null!");
		}
		// Same rule as the other constructor: the invoker is taken as given and used only at
		// dispatch time.
		_invoker = invoker;
	}
	
	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Class targetClass - 要调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Object[] args - 参数. <br>
	 * </p>
	 *
	 * @param targetClass	要调用方法的类实例
	 * @param methodName	方法名称
	 * @param args	方法参数
	 * 
	 * @return IAsynHandler    com.allavan.common.asyn.IAsynHandler
	 */
	public IAsynHandler callMethod(Class targetClass, String methodName,
			Object[] args) {
		// Passing the shared no-op callback instead of null keeps the callback non-null for the
		// invoker; results are still reachable through the returned handler.
		return callMethod(targetClass, methodName, args, IAsynCallback.NullAsynCallback.INSTANCE);
	}

	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Class targetClass - 要调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Object[] args - 参数. <br>
     *   IAsynCallback callback - 回调接口. <br>
	 * </p>
	 *
	 * @param  targetClass	要调用方法的类实例
	 * @param  methodName	方法名称
	 * @param  args	方法参数
	 * @param callback	回调接口，在异步调用完成以后调用
	 * 
	 * @return IAsynHandler
	 * @see #callMethod(Class, String, Class[], Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(Class targetClass, String methodName,
			Object[] args, IAsynCallback callback) {
		// A null paramTypes is handed on unchanged, leaving method resolution to the argument
		// values inside the invoker.
		return callMethod(targetClass, methodName, null, args, callback);
	}
	
	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Class targetClass - 要调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Class[] paramTypes - 参数类型. <br>
     *   Object[] args - 参数. <br>
	 * </p>
	 *
	 * @param targetClass	要调用方法的类实例<br>
	 * @param methodName	方法名称
	 * @param paramTypes	方法参数类型
	 * @param args	方法参数
	 * 
	 * @return IAsynHandler
	 * @see #callMethod(Class, String, Class[], Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(Class targetClass, String methodName,
			Class[] paramTypes, Object[] args) {
		return callMethod(targetClass, methodName, paramTypes, args, IAsynCallback.NullAsynCallback.INSTANCE);
	}

	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Class targetClass - 要调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Class[] paramTypes - 参数类型. <br>
     *   Object[] args - 参数. <br>
     *   IAsynCallback callback - 回调接口. <br>
	 * </p>
	 *
	 * @param  targetClass	要调用方法的类实例
	 * @param  methodName 方法名称
	 * @param  paramTypes 方法参数类型
	 * @param  args 方法参数
     * @param callback	回调接口，在异步调用完成以后调用
     * 
	 * @return IAsynHandler
	 * @see #callMethod(IPortableInput, IAsynCallback)
	 */
	public IAsynHandler callMethod(Class targetClass, String methodName,
			Class[] paramTypes, Object[] args, IAsynCallback callback) {
		// A fresh input object is built per call, so concurrent calls through one template share
		// no request state apart from the muoContext reference.
		IPortableInput in = new IPortableInput.DefaultImpl();
		// Only the target class is set; no instance is supplied, so the call relies on the invoker
		// to handle a class-only target.
		in.setTargetClass(targetClass);
		in.setMethodName(methodName);
		in.setParamTypes(paramTypes);
		in.setArguments(args);

		// All overloads end in callMethod(IPortableInput, IAsynCallback), which is the one place
		// that attaches the context and dispatches.
		return callMethod(in, callback);
	}

	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Object target - 调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Object[] args - 参数. <br>
	 * </p>
	 *
	 * @param  target	调用方法的类实例
	 * @param  methodName 方法名称
	 * @param  args	 方法参数
	 * 
	 * @return IAsynHandler
	 * @see #callMethod(Object, String, Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(Object target, String methodName,
			Object[] args) {
		return callMethod(target, methodName, args, IAsynCallback.NullAsynCallback.INSTANCE);
	}

	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Object target - 调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Object[] args - 参数. <br>
     *   IAsynCallback callback - 回调接口. <br>
	 * </p>
	 *
	 * @param  target	调用方法的类实例
	 * @param  methodName 方法名称
	 * @param  args	 方法参数
     * @param  callback	回调接口，在异步调用完成以后调用
     * 
	 * @return IAsynHandler
	 * @see #callMethod(Object, String, Class[], Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(Object target, String methodName,
			Object[] args, IAsynCallback callback) {
		return callMethod(target, methodName, null, args, callback);
	}

	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Object target - 调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Class[] paramTypes - 参数类型. <br>
     *   Object[] args - 参数. <br>
	 * </p>
	 *
	 * @param  target	调用方法的类实例
	 * @param  methodName	方法名称
	 * @param  paramTypes	方法参数类型
	 * @param  args	方法参数
	 * 
	 * @return IAsynHandler
	 * @see #callMethod(Object, String, Class[], Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(Object target, String methodName,
			Class[] paramTypes, Object[] args) {
		return callMethod(target, methodName, paramTypes, args, IAsynCallback.NullAsynCallback.INSTANCE);
	}
	
	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   Object target - 调用方法的类实例. <br>
     *   String methodName - 方法名. <br>
     *   Class[] paramTypes - 参数类型. <br>
     *   Object[] args - 参数. <br>
     *   IAsynCallback callback - 回调接口. <br>
	 * </p>
	 *
	 * @param   target	调用方法的类实例
	 * @param   methodName	方法名称
	 * @param   paramTypes	方法参数类型
	 * @param   args	方法参数
	 * @param   callback	回调接口，在异步调用完成以后调用
	 *         
	 * @return IAsynHandler
	 */
	public IAsynHandler callMethod(Object target, String methodName,
			Class[] paramTypes, Object[] args, IAsynCallback callback) {
		IPortableInput in = new IPortableInput.DefaultImpl();
		// Here an instance is the target, so the method runs on this exact object; for a thread
		// invoker it is used from another thread while the caller may still hold it.
		in.setTarget(target);
		in.setMethodName(methodName);
		in.setParamTypes(paramTypes);
		in.setArguments(args);

		// Funnels into the single dispatch method so the MUO context is attached the same way for
		// every target form.
		return callMethod(in, callback);
	}
	
	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   String targetClassName - 调用方法的类名称. <br>
     *   String methodName - 方法名. <br>
     *   Object[] args - 参数. <br>
	 * </p>
	 *
	 * @param   targetClassName 调用方法的类名称
	 * @param   methodName 方法名
	 * @param   args 参数
	 * 
	 * @return IAsynHandler
	 * @see #callMethod(String, String, Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(String targetClassName, String methodName, Object[] args) {
		return callMethod(targetClassName, methodName, args, IAsynCallback.NullAsynCallback.INSTANCE);
	}

	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   String targetClassName - 调用方法的类名称. <br>
     *   String methodName - 方法名. <br>
     *   Object[] args - 参数. <br>
     *   IAsynCallback callback - 回调接口. <br>
	 * </p>
	 *
	 * @param   targetClassName 调用方法的类名称
	 * @param   methodName 方法名
	 * @param   args 参数
     * @param   callback	回调接口，在异步调用完成以后调用
     * 
	 * @return IAsynHandler
	 * @see #callMethod(String, String, Class[], Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(String targetClassName, String methodName, Object[] args, IAsynCallback callback) {
		return callMethod(targetClassName, methodName, null, args, callback);
	}
	
	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   String targetClassName - 调用方法的类名称. <br>
     *   String methodName - 方法名. <br>
     *   Class[] paramTypes - 参数类型. <br>
     *   Object[] args - 参数. <br>
	 * </p>
	 *
	 * @param   targetClassName 调用方法的类名称
	 * @param   methodName 方法名
	 * @param   paramTypes 参数类型
	 * @param   args 参数
	 * 
	 * @return IAsynHandler
	 * @see #callMethod(String, String, Class[], Object[], IAsynCallback)
	 */
	public IAsynHandler callMethod(String targetClassName, String methodName,
			Class[] paramTypes, Object[] args) {
		return callMethod(targetClassName, methodName, paramTypes, args, IAsynCallback.NullAsynCallback.INSTANCE);
	}
	
	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   String targetClassName - 调用方法的类名称. <br>
     *   String methodName - 方法名. <br>
     *   Class[] paramTypes - 参数类型. <br>
     *   Object[] args - 参数. <br>
     *   IAsynCallback callback - 回调接口. <br>
	 * </p>
	 *
	 * @param   targetClassName 调用方法的类名称
	 * @param   methodName 方法名
	 * @param   paramTypes 参数类型
	 * @param   args 参数
	 * @param   callback	回调接口，在异步调用完成以后调用
	 *         
	 * @return IAsynHandler
	 * @see #callMethod(IPortableInput, IAsynCallback)
	 */
	public IAsynHandler callMethod(String targetClassName, String methodName,
			Class[] paramTypes, Object[] args, IAsynCallback callback) {
		IPortableInput in = new IPortableInput.DefaultImpl();
		// The target is given only by name, so it is resolved when the invoker runs the call, not
		// when the template is built.
		in.setTargetClassName(targetClassName);
		in.setMethodName(methodName);
		in.setParamTypes(paramTypes);
		in.setArguments(args);

		// Funnels into the single dispatch method like the other overloads.
		return callMethod(in, callback);
	}
	
	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IPortableInput input - 请求对象. <br>
	 * </p>
	 *
	 * @param   input	 请求对象
	 * 
	 * @return IAsynHandler
	 * @see #callMethod(IPortableInput, IAsynCallback)
	 */
	public IAsynHandler callMethod(IPortableInput input) {
		// The no-op callback keeps the callback argument non-null for every entry point.
		return callMethod(input, IAsynCallback.NullAsynCallback.INSTANCE);
	}

	/**
	 * <p>
	 * 名称：callMethod.
	 * </p>
	 * <p>
	 * 功能描述：异步调用方法.
	 * </p>
	 * <p>
	 * 参数列表：<br>
	 *   IPortableInput input - 请求对象. <br>
	 *   IAsynCallback callback - 回调接口. <br>
	 * </p>
	 *
	 * @param  input	请求对象
	 * @param  callback	回调接口
	 * 
	 * @return IAsynHandler
	 * @see com.peldelia.common.asyn.impl.IAsynInvoker#call(IPortableInput, IAsynCallback)
	 */
	public IAsynHandler callMethod(IPortableInput input, IAsynCallback callback) {
		// This writes into the caller's input object, replacing any existing "MUO_DATA_CONTEXT"
		// property; an input reused across templates carries the last template's context. The same
		// context object is attached to every call made through this template.
		input.setProperty("MUO_DATA_CONTEXT", muoContext);
		// The handler comes straight from the invoker; whether it blocks, times out or queues
		// depends on the invoker chosen by the factory.
		return _invoker.call(input, callback);
	}
	
}
