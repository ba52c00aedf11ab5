package com.peldelia.common.schedule.impl.base;

/**
 * A task that runs a logic flow, named by the target name, with the target arguments.
 */
public class LogicflowTaskDetail extends BaseTaskDetail {

	private static final long serialVersionUID = 2957735416519164906L;

	/**
	 * The flow name is kept as the target name, which the job hands to the logic flow engine.
	 */
	public LogicflowTaskDetail(String taskName, String logicflowName, Object[] args, boolean stateful) {
		super(taskName, logicflowName, args, stateful);
	}
}
