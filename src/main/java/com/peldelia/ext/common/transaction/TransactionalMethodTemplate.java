/*
 * Calls methods through a MethodTemplate on a given caller bus in one of two modes. Join calls go
 * to a plain template that adds no transaction handling of its own. Suspend calls go to a proxied
 * template whose interceptor begins a not-supported transaction before each call and commits or
 * rolls back after it. Each overload forwards its arguments unchanged to the matching callMethod.
 */
package com.peldelia.ext.common.transaction;

import com.allavan.system.method.IPortableCaller;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.MethodTemplate;

import org.aopalliance.aop.Advice;

/**
 * 
 * 事务切面接口。
 *
 */
public class TransactionalMethodTemplate {
	/**
	 * Calls through this template are wrapped by the suspend interceptor, so each runs in its own
	 * begin and commit pair, or begin and rollback when the call throws.
	 */
	private MethodTemplate suspend_template = null;
	private MethodTemplate join_template = null;
	
	/**
	 * Both templates use the same bus; only the suspend one is wrapped, and since the interceptor
	 * is a shared stateless instance, no per-instance transaction state is kept here.
	 */
	public TransactionalMethodTemplate(IPortableCaller bus) {
		suspend_template = ProxyHelper.createProxy(new MethodTemplate(bus),
				new Advice[]{SuspendTransactionMethodInterceptor.INSTANCE});
		join_template = new MethodTemplate(bus);
	}

	public <T> T callMethodJoinTransaction(Object targetObject,
			String methodName, Class[] parameterTypes, Object[] parameters)
			throws Throwable {
		// The cast to T is unchecked, so a result of the wrong type fails with ClassCastException
		// only where the caller assigns or uses it.
		return (T) join_template.callMethod(targetObject, methodName, parameterTypes, parameters);
	}
	
	public <T> T callMethodJoinTransaction(Object targetObject,
			String methodName, Object[] parameters) throws Throwable {
		return (T) join_template.callMethod(targetObject, methodName, parameters);
	}
	
	public <T> T callMethodJoinTransaction(IPortableInput pi)
			throws Throwable {
		return (T) join_template.callMethod(pi);
	}
	
	public <T> T callMethodJoinTransaction(String targetClassName,
			String methodName, Class[] parameterTypes, Object[] parameters)
			throws Throwable {
		return (T) join_template.callMethod(targetClassName, methodName, parameterTypes, parameters);
	}
	
	public <T> T callMethodJoinTransaction(String clsName, String methodName,
			Object[] parameters) throws Throwable {
		return (T) join_template.callMethod(clsName, methodName, parameters);
	}
	
	/**
	 * The suspend interceptor commits when the method returns and rolls back when it throws; the
	 * caller's transaction does not roll back work done here.
	 */
	public <T> T callMethodSuspendTransaction(Object targetObject,
			String methodName, Class[] parameterTypes, Object[] parameters)
			throws Throwable {
		return (T) suspend_template.callMethod(targetObject, methodName, parameterTypes, parameters);
	}
	
	public <T> T callMethodSuspendTransaction(IPortableInput pi)
			throws Throwable {
		return (T) suspend_template.callMethod(pi);
	}
	
	public <T> T callMethodSuspendTransaction(Object targetObject,
			String methodName, Object[] parameters) throws Throwable {
		return (T) suspend_template.callMethod(targetObject, methodName, parameters);
	}
	
	public <T> T callMethodSuspendTransaction(String targetClassName,
			String methodName, Class[] parameterTypes, Object[] parameters)
			throws Throwable {
		return (T) suspend_template.callMethod(targetClassName, methodName, parameterTypes, parameters);
	}
	
	public <T> T callMethodSuspendTransaction(String clsName, String methodName,
			Object[] parameters) throws Throwable {
		return (T) suspend_template.callMethod(clsName, methodName, parameters);
	}
}
