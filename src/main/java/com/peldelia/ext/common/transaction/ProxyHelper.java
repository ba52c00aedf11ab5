/*
 * Wraps an object in a Spring AOP proxy that runs the given advices around each call, in the order
 * the array lists them.
 */
package com.peldelia.ext.common.transaction;

import org.aopalliance.aop.Advice;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.ProxyFactory;

final class ProxyHelper {
	
	
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(final T target, Advice[]advices) {
		ProxyFactory factory = new ProxyFactory();
		factory.setTarget(target);
		Class[] interfaces = target.getClass().getInterfaces();
		// getInterfaces lists only the interfaces the class declares itself; with none, the target
		// goes in through a non-static TargetSource and Spring proxies the class rather than
		// interfaces.
		if(interfaces!=null && interfaces.length<=0) {
			factory.setTargetSource(new TargetSource() {
				public Object getTarget() throws Exception {
					return target;
				}
	
				public Class getTargetClass() {
					return target.getClass();
				}
	
				public boolean isStatic() {
					return false;
				}
	
				public void releaseTarget(Object target) throws Exception {
				}
			});
		} else {
			factory.setInterfaces(interfaces);
		}
		for (Advice a : advices) {
			factory.addAdvice(a);
		}
		return (T) factory.getProxy();
	}
}
