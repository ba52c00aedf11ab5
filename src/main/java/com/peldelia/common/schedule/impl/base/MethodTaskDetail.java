package com.peldelia.common.schedule.impl.base;

/**
 * A task that calls a Java method: a static method, or one on a new instance of the class.
 */
public class MethodTaskDetail extends BaseTaskDetail {

	private static final long serialVersionUID = -2361185749120388375L;

	private String methodName;

	/**
	 * The class name is kept as the target name. The method name is the only field of this class's
	 * own.
	 */
	public MethodTaskDetail(String taskName, String className, String methodName, Object[] args, boolean stateful) {
		super(taskName, className, args, stateful);
		this.methodName = methodName;
	}

	public String getMethodName() {
		return methodName;
	}
}
