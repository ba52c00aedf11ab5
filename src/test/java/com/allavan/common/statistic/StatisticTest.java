/*
 * Tests the statistic manager, where pushed and popped messages form nested frames. A collector
 * thread turns the frames into per-type tables of running objects, run times and run counts. Each
 * test starts with Sql and Bizflow opened at queue length 10 and closes everything afterwards.
 * Because the tables fill asynchronously, tests wait in settle() before reading them. Other cases
 * cover closing one type while another stays open, the StatisticControl facade, comparator
 * ordering for every message kind, queue length bounds, error codes for unknown types, and loading
 * and saving the Statistic module through its handler.
 */
package com.allavan.common.statistic;

import static org.junit.Assert.*;

import com.allavan.common.statistic.exception.UnknowStatisticTypeException;
import com.allavan.common.statistic.mbean.StatisticConfigHandler;
import com.allavan.common.statistic.mbean.StatisticConfigModel;
import com.allavan.infra.config.Configuration;
import com.peldelia.common.statistic.impl.StatisticControl;
import com.peldelia.ext.common.statistic.BizflowStatisticMessage;
import com.peldelia.ext.common.statistic.PageflowStatisticMessage;
import com.peldelia.ext.common.statistic.SQLStatisticMessage;
import com.peldelia.ext.common.statistic.ServiceStatisticMessage;
import com.peldelia.ext.common.statistic.StatisticControl2;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** S1-S4: frames, top-N tables, switching types and queue lengths, loading the statistic config. */
public class StatisticTest {

	@Before
	public void setUp() {
		Map<String, StatisticTypeModel> types = new LinkedHashMap<String, StatisticTypeModel>();
		types.put("Sql", new StatisticTypeModel("Sql", "SQL", "open", 10));
		types.put("Bizflow", new StatisticTypeModel("Bizflow", "Logic Flow", "open", 10));
		StatisticTypeManager.getInstance().initTypes(types);
		// Opens every initialised type; s3 shows that closing both of them stops the collector
		// again.
		StatisticManager.open();
	}

	@After
	public void tearDown() {
		StatisticManager.close();
	}

	static void settle() throws InterruptedException {
		// Three polling periods, so at least one full pass has run after the last push or pop.
		Thread.sleep(300); // the collector thread polls every 100 ms
	}

	@Test
	public void s1s2FrameFillsTables() throws Exception {
		StatisticManager.push(new SQLStatisticMessage("ds:select 1"));
		settle();
		// While its frame is still pushed, the message is listed as running.
		assertEquals(1, StatisticManager.getRunningObjects("Sql").size());
		StatisticManager.pop();
		settle();
		List<StatisticMessage> runTime = StatisticManager.getRunTime("Sql");
		assertEquals(1, runTime.size());
		// The 300 ms settle between push and pop is inside the measured frame, so the run time is
		// at least 300.
		assertTrue(runTime.get(0).getExecuteTime() >= 300);
		assertEquals(1, StatisticManager.getRunCount("Sql").get(0).getCount());
		assertTrue(StatisticManager.getRunningObjects("Sql").isEmpty());
	}

	@Test
	public void nestedFramesPopInOrderAndClosedTypeRecordsNothing() throws Exception {
		// Only Sql is closed; Bizflow is still open, so the collector keeps running, as
		// isStatisticOpen confirms.
		StatisticManager.close("Sql");
		assertTrue(StatisticControl2.isStatisticOpen());
		StatisticManager.push(new BizflowStatisticMessage("flow"));
		// The SQL frame nests inside the flow frame and is popped first. The flow's run time
		// covers both sleeps, 30 + 60 = 90 ms, while the closed Sql type records nothing even
		// though its frame is pushed and popped.
		StatisticManager.push(new SQLStatisticMessage("ds:select 2"));
		Thread.sleep(30);
		StatisticManager.pop();
		Thread.sleep(60);
		StatisticManager.pop();
		settle();
		List<StatisticMessage> flows = StatisticManager.getRunTime("Bizflow");
		assertEquals(1, flows.size());
		assertTrue(flows.get(0).getExecuteTime() >= 90);
		assertTrue(StatisticManager.getRunTime("Sql").isEmpty());
		assertTrue(StatisticManager.getRunCount("Sql").isEmpty());
		assertTrue(StatisticManager.getRunningObjects("Bizflow").isEmpty());
	}

	@Test
	public void deprecatedControlKeepsFramesPairedAroundClosedType() throws Exception {
		StatisticManager.close("Sql");
		StatisticControl.openStatistic();
		try {
			StatisticControl.push(new BizflowStatisticMessage("flow"));
			StatisticControl.push(new SQLStatisticMessage("ds:select 2"));
			Thread.sleep(30);
			StatisticControl.pop();
			// After the first pop only the inner SQL frame has ended, so the flow is still
			// running; the pop for the closed type removed its own frame, not the flow's.
			assertEquals(1, StatisticControl.getRunningObjects("Bizflow").size());
			Thread.sleep(60);
			StatisticControl.pop();
			settle();
			List<StatisticMessage> flows = StatisticControl.getRunTime("Bizflow");
			assertEquals(1, flows.size());
			// The upper bound rejects a run time far larger than the roughly 90 ms actually slept.
			assertTrue(flows.get(0).getExecuteTime() >= 90 && flows.get(0).getExecuteTime() < 60000);
			assertTrue(StatisticControl.getRunTime("Sql").isEmpty());
		} finally {
			// The facade is closed in finally so the open state does not carry into other tests.
			StatisticControl.closeStatistic();
		}
	}

	@Test
	public void tiedCountsSortWithEveryMessageComparator() {
		for (int kind = 0; kind < 5; kind++) {
			List<StatisticMessage> messages = new ArrayList<StatisticMessage>();
			// With 32 elements, Collections.sort leaves its short binary insertion path for
			// TimSort merging. There, a comparator that breaks its contract on ties can throw
			// IllegalArgumentException.
			for (int i = 0; i < 32; i++) {
				StatisticMessage m = kind == 0 ? new StatisticMessage() : kind == 1 ? new BizflowStatisticMessage("f" + i)
						: kind == 2 ? new PageflowStatisticMessage("p" + i, "a") : kind == 3 ? new SQLStatisticMessage("s" + i)
						: new ServiceStatisticMessage("v" + i, "m");
				// Counts cycle 0, 1, 2, so ten or eleven messages share each count; the sorted
				// list must still start at 0 and end at 2.
				m.setCount(i % 3);
				messages.add(m);
			}
			// The first message is used as the comparator, so each message kind is sorted with its
			// own ordering.
			Collections.sort(messages, messages.get(0));
			assertEquals(0, messages.get(0).getCount());
			assertEquals(2, messages.get(31).getCount());
		}
	}

	@Test
	public void queueLengthBounds() throws Exception {
		// Both an oversized 2000 for all types and 0 for Sql leave Sql reporting 50.
		StatisticManager.setQueueLength(2000);
		assertEquals(50, StatisticManager.getQueueLength("Sql"));
		StatisticManager.setQueueLength("Sql", 0);
		assertEquals(50, StatisticManager.getQueueLength("Sql"));
		// With a length of 2, three distinct statements leave only two entries in each table.
		StatisticManager.setQueueLength("Sql", 2);
		for (int i = 0; i < 3; i++) {
			StatisticManager.push(new SQLStatisticMessage("ds:select " + i));
			StatisticManager.pop();
		}
		settle();
		assertEquals(2, StatisticManager.getRunTime("Sql").size());
		assertEquals(2, StatisticManager.getRunCount("Sql").size());
	}

	@Test
	public void unknownTypesRaiseTheirCodes() {
		try {
			StatisticManager.open("Nope");
			fail();
		} catch (UnknowStatisticTypeException e) {
			// Open and close report different codes for the same unknown name.
			assertEquals("20000000", e.getCode());
		}
		try {
			StatisticManager.close("Nope");
			fail();
		} catch (UnknowStatisticTypeException e) {
			assertEquals("20000001", e.getCode());
		}
	}

	@Test
	public void s3ClosingLastTypeStopsCollector() throws Exception {
		StatisticManager.close("Sql");
		StatisticManager.close("Bizflow");
		// With both types closed the collector is stopped, and opening any one type starts it
		// again.
		assertFalse(StatisticControl2.isStatisticOpen());
		StatisticManager.open("Sql");
		assertTrue(StatisticControl2.isStatisticOpen());
	}

	@Test
	public void s4LoadAndSaveConfig() throws Exception {
		StatisticManager.close();
		// Sql is open with queue length 20; Bizflow is closed, and its non-numeric length 'abc'
		// reads back as 50.
		Configuration config = Configuration.initConfiguration(new ByteArrayInputStream(("<configuration><module name='Statistic'>"
				+ "<group name='Sql'><configValue key='Status'>open</configValue><configValue key='Queue-Length'>20</configValue></group>"
				+ "<group name='Bizflow'><configValue key='Status'>close</configValue><configValue key='Queue-Length'>abc</configValue></group>"
				+ "</module></configuration>").getBytes()));
		StatisticConfigHandler handler = new StatisticConfigHandler(new Configuration[] { config });
		// doLoad already applies the SQL switch and the queue lengths, before start is called.
		StatisticConfigModel model = handler.doLoad();
		assertTrue(StatisticTypeManager.getInstance().isEnabledSQL());
		assertEquals(20, StatisticManager.getQueueLength("Sql"));
		assertEquals(50, StatisticManager.getQueueLength("Bizflow"));
		// start opens the collector because at least one type is configured open.
		handler.start(model);
		assertTrue(StatisticControl2.isStatisticOpen());
		StatisticManager.close("Sql");
		// doSave writes the current status of each type back, so Sql now reads close in the
		// configuration.
		handler.doSave(model);
		assertEquals("close", config.getModule("Statistic").getConfigValue("Sql", "Status"));
	}
}
