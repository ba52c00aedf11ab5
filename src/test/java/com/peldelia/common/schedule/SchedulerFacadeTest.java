/*
 * Drives SchedulerFacade with only a scheduler name and no store settings, one separately named
 * scheduler per test, each stopped by the @After method. Tasks call the static targets of
 * ScheduleTestSupport. Each test waits with await on their counters, or on the logicflow and
 * service engines' received lists, before checking detail maps, state lists and trigger counts.
 * Counters are keyed by task name, so tests do not read each other's counts.
 */
package com.peldelia.common.schedule;

import static com.peldelia.common.schedule.ScheduleTestSupport.*;
import static org.junit.Assert.*;

import com.peldelia.common.schedule.impl.SchedulerFacade;
import com.peldelia.common.schedule.impl.base.BaseTaskDetail;
import com.peldelia.common.schedule.impl.base.LogicflowTaskDetail;
import com.peldelia.common.schedule.impl.base.MethodTaskDetail;
import com.peldelia.common.schedule.impl.base.SCAServiceTaskDetail;
import com.peldelia.ext.common.schedule.ITrigger;
import com.peldelia.ext.engine.logicflow.LogicflowEngine;
import com.peldelia.ext.engine.sca.ServiceEngine;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/** Tasks on the RAM job store: scheduling, inspection, firing of every task kind. */
public class SchedulerFacadeTest {

	/**
	 * Every test must assign it, since stop calls it unconditionally.
	 */
	private SchedulerFacade sf;

	@After
	public void stop() {
		sf.stop();
	}

	public static class CountJob implements Job {
		public void execute(JobExecutionContext context) {
			// Counted under "quartz:" plus the job name, apart from the method-task keys.
			hello("quartz:" + context.getJobDetail().getName());
		}
	}

	static class JobTaskDetail extends BaseTaskDetail {
		JobTaskDetail(String name) {
			// A plain Quartz job class, not stateful, with no arguments.
			super(name, CountJob.class.getName(), null, false);
		}
	}

	private String M = ScheduleTestSupport.class.getName();

	@SuppressWarnings("unchecked")
	@Test
	public void methodTaskRunsAndIsInspected() throws Exception {
		sf = new SchedulerFacade("ram1");
		sf.addTask(new MethodTaskDetail("t1", M, "hello", new Object[] { "t1" }, false), simple(1, 500));
		assertArrayEquals(new String[] { "t1" }, sf.getAllTaskName());
		Map<String, Object> d = sf.getTaskDetail("t1", false);
		// 3 marks a method task; 4, 2 and 1 below mark job, logicflow and SCA service tasks.
		assertEquals(3, d.get("taskType"));
		assertEquals(false, d.get("isStateful"));
		// taskState is 0 before start, 1 when paused and 2 once the trigger is done.
		assertEquals(0, d.get("taskState"));
		Map<String, Object> trigger = ((List<Map<String, Object>>) d.get("triggerList")).get(0);
		assertEquals(1, trigger.get("triggerType"));
		// simple(1, 500) is reported with repeatCount 2, one more than the count given to the
		// trigger.
		assertEquals(2, trigger.get("repeatCount"));
		assertEquals(500L, trigger.get("repeatInterval"));
		assertArrayEquals(new String[] { "t1" }, sf.getStateTaskNames(SchedulerFacade.STATE_NORMAL));

		assertTrue(sf.start());
		assertTrue(await(() -> calls("t1") == 2, 3000));
		assertTrue(await(() -> Integer.valueOf(2).equals(sf.getTaskDetail("t1").get("taskState")), 2000));
		// 600 ms outlasts the 500 ms interval, so a third firing would have shown.
		Thread.sleep(600);
		assertEquals(2, calls("t1"));
		// durable: still listed, but without triggers it is in no state list
		assertArrayEquals(new String[] { "t1" }, sf.getAllTaskName());
		assertEquals(0, sf.getStateTaskNames(SchedulerFacade.STATE_COMPLETE).length);
		assertEquals(1, sf.getAllTaskDetail().size());
	}

	@Test
	public void everyTaskKindFires() throws Exception {
		sf = new SchedulerFacade("ram2");
		sf.addTask(new JobTaskDetail("q"), simple(0, 0));
		sf.addTask(new LogicflowTaskDetail("f", "com.demo.flow", new Object[] { "a" }, false), simple(0, 0));
		sf.addTask(new SCAServiceTaskDetail("s", "DemoService", new Object[] { 7 }, false), simple(0, 0));
		assertEquals(4, sf.getTaskDetail("q").get("taskType"));
		assertEquals(2, sf.getTaskDetail("f").get("taskType"));
		assertEquals(1, sf.getTaskDetail("s").get("taskType"));
		// Baselines, so the checks count only the calls made by this test.
		int flows = LogicflowEngine.getReceived().size(), services = ServiceEngine.getReceived().size();
		sf.start();
		assertTrue(await(() -> calls("quartz:q") == 1, 3000));
		assertTrue(await(() -> LogicflowEngine.getReceived().size() == flows + 1 && ServiceEngine.getReceived().size() == services + 1, 3000));
		Object[] call = LogicflowEngine.getReceived().get(flows);
		assertEquals("com.demo.flow", call[0]);
		assertEquals(Arrays.asList("a"), Arrays.asList((Object[]) call[1]));
		assertEquals("DemoService", ServiceEngine.getReceived().get(services)[0]);
	}

	@Test
	public void statefulTaskDoesNotRunConcurrently() throws Exception {
		sf = new SchedulerFacade("ram3");
		// Two triggers that fire at once on a stateful task whose calls sleep 300 ms.
		sf.addTask(new MethodTaskDetail("st", M, "slow", new Object[] { "st", 300L }, true), new ITrigger[] { simple(0, 0), simple(0, 0) });
		assertEquals(true, sf.getTaskDetail("st").get("isStateful"));
		sf.start();
		assertTrue(await(() -> calls("st") == 2, 3000));
		// A peak of 1 shows the second call waited for the first; no other test here calls slow.
		assertEquals(1, maxRunning.get());
	}

	@Test
	public void pauseThenResume() throws Exception {
		sf = new SchedulerFacade("ram4");
		// Fires every 100 ms without end until paused.
		sf.addTask(new MethodTaskDetail("p", M, "hello", new Object[] { "p" }, false), simple(-1, 100));
		sf.start();
		assertTrue(await(() -> calls("p") > 0, 2000));
		sf.pauseTask("p");
		assertArrayEquals(new String[] { "p" }, sf.getStateTaskNames(SchedulerFacade.STATE_PAUSED));
		assertEquals(1, sf.getTaskDetail("p").get("taskState"));
		int n = calls("p");
		// Four intervals pass with no new calls while paused.
		Thread.sleep(400);
		assertEquals(n, calls("p"));
		sf.resumeTask("p");
		assertArrayEquals(new String[] { "p" }, sf.getStateTaskNames(SchedulerFacade.STATE_NORMAL));
		assertTrue(await(() -> calls("p") > n, 2000));
		// Without a name, pause and resume act on every task.
		sf.pauseTask();
		assertEquals(1, sf.getStateTaskNames(SchedulerFacade.STATE_PAUSED).length);
		sf.resumeTask();
		assertEquals(0, sf.getStateTaskNames(SchedulerFacade.STATE_PAUSED).length);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void updateAndDeleteWithTriggers() throws Exception {
		sf = new SchedulerFacade("ram5");
		// Starts a minute from now, so nothing fires during the test.
		ITrigger later = new TestTrigger(new org.quartz.SimpleTrigger("t", null, new java.util.Date(System.currentTimeMillis() + 60000)));
		sf.addTask(new MethodTaskDetail("d", M, "hello", new Object[] { "d" }, false), new ITrigger[] { later, later });
		sf.addTrigger("d", new ITrigger[] { later });
		// The same trigger object added three times still yields three triggers.
		assertEquals(3, ((List<?>) sf.getTaskDetail("d").get("triggerList")).size());
		// updateTask replaces all of the task's triggers with the one given.
		sf.updateTask("d", later);
		assertEquals(1, ((List<?>) sf.getTaskDetail("d").get("triggerList")).size());
		// A task without triggers.
		sf.addTask(new MethodTaskDetail("e", M, "hello", new Object[] { "e" }, false));
		sf.deleteTask("d");
		assertArrayEquals(new String[] { "e" }, sf.getAllTaskName());
		assertNull(sf.getTaskDetail("d"));
		// Deleting "d" removes its triggers too; none is left in any group.
		for (String group : sf.getSchedulerInstance().getTriggerGroupNames()) {
			assertEquals(group, 0, sf.getSchedulerInstance().getTriggerNames(group).length);
		}
		sf.deleteTask();
		assertEquals(0, sf.getAllTaskName().length);
	}
}
