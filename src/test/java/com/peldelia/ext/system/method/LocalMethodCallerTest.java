package com.peldelia.ext.system.method;

import static org.junit.Assert.assertEquals;

import com.allavan.system.method.IPortableInput;

import org.junit.Test;

/** Method choice by argument values (Math.max(1,2) and exception unwrapping: KernelRulesTest). */
public class LocalMethodCallerTest {

	/**
	 * No parameter types are given, so the overload is chosen from the argument values alone.
	 */
	private static Object call(String className, String method, Object... args) {
		IPortableInput in = new IPortableInput.DefaultImpl();
		in.setTargetClassName(className);
		in.setMethodName(method);
		in.setArguments(args);
		return LocalMethodCaller.getInstance().call(in).value();
	}

	@Test
	public void picksTheOverloadFittingTheArgumentValues() {
		// an int and a long: max(long,long) beats the float and double forms
		assertEquals(Long.valueOf(3L), call("java.lang.Math", "max", 1, 3L));
		// instance method on a class-only target: called on a new instance
		assertEquals(Integer.valueOf(0), call("java.lang.StringBuilder", "length"));
	}
}
