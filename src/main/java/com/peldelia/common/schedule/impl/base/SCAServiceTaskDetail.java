package com.peldelia.common.schedule.impl.base;

/**
 * A task that calls an SCA service, named by the target name, with the target arguments.
 */
public class SCAServiceTaskDetail extends BaseTaskDetail {

	private static final long serialVersionUID = -6011730285813392251L;

	/**
	 * The service name is kept as the target name, which the job hands to the service engine.
	 */
	public SCAServiceTaskDetail(String taskName, String serviceName, Object[] args, boolean stateful) {
		super(taskName, serviceName, args, stateful);
	}
}
