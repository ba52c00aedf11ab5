package com.peldelia.ext.system.method;

import com.allavan.system.method.IPortableCaller;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;
import com.allavan.system.method.PortableResult;
import com.allavan.system.utility.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls methods in this JVM. The target is the input's instance, else its class, else its class name
 * (loaded by the context class loader); the method is found by the parameter types, or by the argument
 * values when no types are given. For a class target a static method is called on the class, any other
 * on a new instance made with the no-arg constructor. The result carries the value, or the exception
 * the method threw.
 */
public class LocalMethodCaller implements IPortableCaller {

	private static final LocalMethodCaller instance = new LocalMethodCaller();

	private LocalMethodCaller() {
	}

	public static LocalMethodCaller getInstance() {
		return instance;
	}

	public IPortableResult<?> call(IPortableInput input) {
		try {
			Object target = input.getTarget();
			Class<?> clazz = target != null ? target.getClass() : input.getTargetClass();
			if (clazz == null) {
				// Last resort; any failure here, as everywhere below, is returned in the result,
				// not thrown.
				clazz = ClassUtil.getClass(null, input.getTargetClassName());
			}
			// Null arguments mean a call without arguments.
			Object[] args = input.getArguments() == null ? new Object[0] : input.getArguments();
			// With types given, only public methods, inherited ones included, are found.
			Method method = input.getParamTypes() != null ? clazz.getMethod(input.getMethodName(), input.getParamTypes())
					: findMethod(clazz, input.getMethodName(), args);
			// A static method runs with a null target; an instance method on a class target needs
			// a public no-arg constructor.
			if (target == null && !Modifier.isStatic(method.getModifiers())) {
				target = clazz.getConstructor().newInstance();
			}
			// Needed to call a public method declared in a non-public class.
			method.setAccessible(true);
			return new PortableResult<Object>(method.invoke(target, args), null);
		} catch (InvocationTargetException e) {
			// Unwrapped so the result carries what the method itself threw.
			return new PortableResult<Object>(null, e.getTargetException());
		} catch (Throwable t) {
			// Lookup, loading, construction and argument failures all end here.
			return new PortableResult<Object>(null, t);
		}
	}

	/**
	 * The public method of that name whose parameters take the argument values, preferring exact types
	 * over widened ones.
	 */
	private static Method findMethod(Class<?> clazz, String name, Object[] args) throws NoSuchMethodException {
		Method best = null;
		int bestScore = -1;
		for (Method method : clazz.getMethods()) {
			// Name and parameter count must match; varargs are not expanded.
			if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) {
				continue;
			}
			int score = 0;
			Class<?>[] types = method.getParameterTypes();
			for (int i = 0; i < types.length && score >= 0; i++) {
				int s = accepts(types[i], args[i]);
				// A misfitting parameter makes the score -1 and stops the loop, so that method can
				// never beat bestScore.
				score = s < 0 ? -1 : score + s;
			}
			// Strictly greater: on a tie the first method listed wins, and getMethods lists in no
			// set order. Example for an Integer 5: m(int) scores 2, m(long) 1, m(Object) 1,
			// m(String) -1, so m(int) is chosen.
			if (score > bestScore) {
				best = method;
				bestScore = score;
			}
		}
		if (best == null) {
			throw new NoSuchMethodException(clazz.getName() + "." + name + " for " + args.length + " argument(s)");
		}
		return best;
	}

	/**
	 * @return 2 for an exact type, 1 for an assignable or widened one, -1 when the value does not fit
	 */
	private static int accepts(Class<?> type, Object arg) {
		if (arg == null) {
			// null fits any reference type but no primitive.
			return type.isPrimitive() ? -1 : 1;
		}
		Class<?> argType = arg.getClass();
		if (!type.isPrimitive()) {
			// For a reference type an Integer scores 2 for Integer, 1 for Number or Object.
			return type == argType ? 2 : type.isInstance(arg) ? 1 : -1;
		}
		// A wrapper value ranks like its primitive, so an Integer for int scores 2.
		int from = rank(argType);
		int to = rank(type);
		if (from == to) {
			return 2;
		}
		// widening: byte < short < int < long < float < double, and char to int or wider
		boolean numeric = from >= 1 && from <= 6 && to >= 1 && to <= 6 && from < to;
		// char widens to int, long, float or double (ranks 3 to 6), not to byte or short; boolean
		// fits only boolean, and other classes rank 0 and fit no primitive.
		boolean fromChar = from == 7 && to >= 3 && to <= 6;
		return numeric || fromChar ? 1 : -1;
	}

	private static int rank(Class<?> c) {
		if (c == byte.class || c == Byte.class) return 1;
		if (c == short.class || c == Short.class) return 2;
		if (c == int.class || c == Integer.class) return 3;
		if (c == long.class || c == Long.class) return 4;
		if (c == float.class || c == Float.class) return 5;
		if (c == double.class || c == Double.class) return 6;
		if (c == char.class || c == Character.class) return 7;
		if (c == boolean.class || c == Boolean.class) return 8;
		return 0;
	}
}
