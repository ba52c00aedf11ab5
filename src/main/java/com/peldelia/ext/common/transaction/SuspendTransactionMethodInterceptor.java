/*
 * Method interceptor that brackets each intercepted call with a begin using
 * PROPAGATION_NOT_SUPPORTED on the current transaction manager, committing when the call returns
 * and rolling back and rethrowing when it throws.
 */
package com.peldelia.ext.common.transaction;

import com.allavan.common.transaction.ITransactionDefinition;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.TransactionManagerFactory;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

final class SuspendTransactionMethodInterceptor implements
		MethodInterceptor {
	
	/**
	 * Holds no fields, so one shared instance serves every proxy.
	 */
	public static final SuspendTransactionMethodInterceptor INSTANCE = new SuspendTransactionMethodInterceptor(); 

	public Object invoke(MethodInvocation invocation) throws Throwable {
		ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
		// run the invocation outside the current transaction
		tm.begin(ITransactionDefinition.PROPAGATION_NOT_SUPPORTED);
		Object result;
		try {
			result = invocation.proceed();
		} catch (Throwable e) {
			tm.rollback();
			throw e;
		}
		tm.commit();
		return result;
	}

}
