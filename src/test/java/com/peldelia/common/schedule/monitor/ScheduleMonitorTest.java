/*
 * Checks heartbeat-based failover between two JVMs that share one database. The class setup writes
 * a config folder with short heartbeat periods, makes this JVM "nodeB" and registers its pool.
 * failoverToTheLiveNode launches a second JVM through main as "nodeA" and waits until nodeA holds
 * the VALIDATEFLAG = 1 row. It then starts nodeB and adds a repeating task whose target, mark,
 * appends the running node's name to a shared file; after killing nodeA it checks that nodeB takes
 * over, runs the task and beats. checkSurvivesErrorsAndTakesStaleControl drives the check and
 * update tasks by hand, first with no tables and then with a control row whose heartbeat has gone
 * stale.
 */
package com.peldelia.common.schedule.monitor;

import static com.peldelia.common.schedule.ScheduleTestSupport.*;
import static org.junit.Assert.*;

import com.allavan.common.schedule.mbean.AppScheduleConfigHandler;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.RuntimeStarter;
import com.allavan.system.ServerContext;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.impl.SchedulerFacade;
import com.peldelia.common.schedule.impl.taskstore.DataSourceJobStoreCMT;
import com.peldelia.common.schedule.impl.base.MethodTaskDetail;
import com.peldelia.common.schedule.util.ScheduleCommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One active node by the heartbeat row: failover between two JVMs on one database, and its rules. */
public class ScheduleMonitorTest {

	/**
	 * Config folder read by both JVMs: the child process is pointed at it through
	 * -Dallavan.app.config, so both nodes use the same periods.
	 */
	private static Path dir;

	@BeforeClass
	public static void node() throws Exception {
		// DeadTimeLine of 3000 is ten times the 300 update period, so a live node's heartbeat
		// should never look dead, while a killed node's does within seconds.
		dir = Files.createTempDirectory("sched-monitor");
		Files.write(dir.resolve("user-config.xml"), ("<configuration><module name=\"Mbean\"><group name=\"AppScheduleConfig\">"
				+ "<configValue key=\"Type\">config</configValue><configValue key=\"ConfigFileType\">config</configValue>"
				+ "<configValue key=\"Handler\">" + AppScheduleConfigHandler.class.getName() + "</configValue></group></module>"
				+ "<module name=\"Schedule\"><group name=\"Default\">"
				+ "<configValue key=\"IsSchedulerStart\">true</configValue>"
				+ "<configValue key=\"CheckHeartBeatPeriod\">500</configValue>"
				+ "<configValue key=\"UpdateHeartBeatPeriod\">300</configValue>"
				+ "<configValue key=\"DeadTimeLine\">3000</configValue>"
				+ "<configValue key=\"org.quartz.scheduler.idleWaitTime\">500</configValue>"
				+ "</group></module></configuration>").getBytes("UTF-8"));
		// Both properties are set before the two reloads, so the contexts are rebuilt from this
		// node name and this folder.
		System.setProperty("allavan.server.name", "nodeB");
		System.setProperty("allavan.app.config", dir.toString());
		ServerContext.reload();
		ApplicationContext.reload();
		// Registered before any runtime starts in this JVM; startNode does not register it itself.
		registerPool("default");
	}

	@AfterClass
	public static void clean() throws Exception {
		// Drops the scheduler tables again after the class, so the rows left by the last test do
		// not outlive the run.
		dropTables("EOS_QRTZ_");
		// Files go first because File.delete fails on a non-empty directory; the folder only ever
		// holds plain files (the config, the child's log and marks.txt).
		for (File file : dir.toFile().listFiles()) {
			file.delete();
		}
		dir.toFile().delete();
	}

	@Before
	public void tables() throws Exception {
		// Each test starts with no scheduler tables, which the "no table yet" step of the second
		// test depends on.
		dropTables("EOS_QRTZ_");
	}

	/** A node (its pool registered behind the licence gate first): the runtime started on the config folder. */
	static RuntimeStarter startNode() throws Exception {
		// start reads whatever system properties are set at that moment, which is why the failover
		// test sets the admin port just before calling it.
		RuntimeStarter starter = new RuntimeStarter();
		starter.start();
		return starter;
	}

	/** The other node's JVM. */
	public static void main(String[] args) throws Exception {
		// Static state is not shared between JVMs, so the child registers its own pool before
		// starting.
		registerPool("default");
		startNode();
		// Keeps the child alive for 60 s at most; the failover test normally kills it much sooner,
		// and System.exit ends any threads the runtime left running.
		Thread.sleep(60000);
		System.exit(0);
	}

	/** Task target: notes which node ran it. */
	public static void mark(String file) throws Exception {
		// CREATE plus APPEND lets both nodes add to one file; each run adds one line holding the
		// node name, e.g. "nodeA".
		Files.write(new File(file).toPath(), (ScheduleCommonUtil.getServerName() + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static List<String> marks(Path file) throws Exception {
		// Before the first run the file does not exist; the empty list keeps the await conditions
		// false instead of throwing.
		return file.toFile().exists() ? Files.readAllLines(file) : Collections.<String> emptyList();
	}

	@Test
	public void failoverToTheLiveNode() throws Exception {
		Path log = Files.createTempFile(dir, "nodeA", ".log");
		Path marks = dir.resolve("marks.txt");
		// Distinct admin ports (18351 here, 18352 for this JVM) let both runtimes run on one host;
		// the child's output goes to the log printed on failure.
		Process nodeA = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dallavan.server.name=nodeA",
				"-Dallavan.server.adminPort=18351", "-Dallavan.app.config=" + dir, "-cp", System.getProperty("java.class.path"),
				ScheduleMonitorTest.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		RuntimeStarter nodeB = null;
		try {
			// nodeB has not started yet, so nodeA is the only node that can take control.
			assertTrue("nodeA takes control", await(() -> Arrays.asList("nodeA").equals(controlNode()), 15000));
			System.setProperty("allavan.server.adminPort", "18352");
			nodeB = startNode();
			// The task is added from nodeB but lands in the shared store, so whichever node is
			// master runs it; at least two runs are awaited, so the trigger must repeat.
			SchedulerCache.getSchedulerInstance("default").addTask(new MethodTaskDetail("beat", getClass().getName(), "mark",
					new Object[] { marks.toString() }, false), simple(-1, 300));
			assertTrue("nodeA runs the task", await(() -> marks(marks).size() >= 2, 5000));
			// a fresh heartbeat keeps control where it is
			Thread.sleep(1500);
			assertFalse("nodeB stays standby", ScheduleMonitor.getInstance().isMaster());
			assertEquals(Arrays.asList("nodeA"), controlNode());
			assertFalse("only nodeA runs tasks", marks(marks).contains("nodeB"));

			// A forced kill releases nothing; only nodeA's heartbeat going stale can move control,
			// and waitFor makes sure the process is gone before timing starts.
			nodeA.destroyForcibly().waitFor();
			assertTrue("nodeB takes control", await(() -> Arrays.asList("nodeB").equals(controlNode()), 10000));
			assertTrue("nodeB is master", ScheduleMonitor.getInstance().isMaster());
			assertTrue("nodeB runs the task", await(() -> marks(marks).contains("nodeB"), 5000));
			// Gives further checks time to run, so a second move of control would show as an extra
			// history row.
			Thread.sleep(1000);
			// moved once: one history row for the node that died (the first taking has one for no node)
			assertEquals(Arrays.asList("nodeA"), column("SELECT NODE FROM EOS_QRTZ_SCHEDULER WHERE VALIDATEFLAG = 2 AND INVALIDATETIME IS NOT NULL AND NODE IS NOT NULL"));
			assertEquals(Arrays.asList("nodeB"), controlNode());
			long beat = ((Number) column("SELECT HEARTBEATTIME FROM EOS_QRTZ_SCHEDULER WHERE VALIDATEFLAG = 1").get(0)).longValue();
			// Under 3000 ms, so the heartbeat is fresher than DeadTimeLine and a checking node
			// would treat nodeB as alive.
			assertTrue("nodeB beats", System.currentTimeMillis() - beat < 3000);
		} catch (AssertionError e) {
			// Prints the child's output only when an assertion fails, then rethrows.
			System.err.println(new String(Files.readAllBytes(log), "UTF-8"));
			throw e;
		} finally {
			// Repeats the kill for failures that happen before the kill above.
			nodeA.destroyForcibly();
			if (nodeB != null) {
				nodeB.stop();
			}
			assertFalse("stopped with the runtime", SchedulerCache.getSchedulerInstance("default").isStarted());
		}
	}

	@Test
	public void checkSurvivesErrorsAndTakesStaleControl() throws Exception {
		// No runtime is started in this test, so the schedule values the tasks run with are loaded
		// by hand.
		SchduleConfigValues.getInstance().load();
		int[] handled = { 0 };
		// Counts doHandle calls; the later asserts show the control row still moves, so the
		// takeover itself happens outside doHandle.
		CheckHeartBeatTask check = new CheckHeartBeatTask() {
			protected void doHandle() {
				handled[0]++;
			}
		};
		check.run(); // no table yet: logged, so the timer would check again
		// The update task must also survive the missing table.
		new UpdateHeartBeatTask().run();
		assertEquals(0, handled[0]);

		SchedulerFacade facade = SchedulerCache.getSchedulerInstance("default");
		Map<String, String> store = new HashMap<String, String>();
		store.put("org.quartz.jobStore.class", DataSourceJobStoreCMT.class.getName());
		store.put("org.quartz.jobStore.dataSource", "default");
		facade.configure(store);
		facade.getSchedulerInstance(); // makes the tables
		// A heartbeat 10000 ms old is well past the 3000 ms DeadTimeLine, so "ghost" counts as
		// dead.
		column("UPDATE EOS_QRTZ_SCHEDULER SET NODE = ?, HEARTBEATTIME = ? WHERE UUID = 'SCHEDULE_CTRL'", "ghost", System.currentTimeMillis() - 10000);
		check.run();
		assertEquals(1, handled[0]);
		assertEquals(Arrays.asList("nodeB"), controlNode());
		assertEquals(Arrays.asList("ghost"), column("SELECT NODE FROM EOS_QRTZ_SCHEDULER WHERE VALIDATEFLAG = 2"));
		// Taken before the update, so a freshly written heartbeat is at least this value.
		long before = System.currentTimeMillis();
		new UpdateHeartBeatTask().run();
		assertTrue(((Number) column("SELECT HEARTBEATTIME FROM EOS_QRTZ_SCHEDULER WHERE VALIDATEFLAG = 1").get(0)).longValue() >= before);
		// No runtime owns this facade, so the test stops it itself.
		facade.stop();
	}

	private static List<Object> controlNode() throws Exception {
		// Holds the current master's name, e.g. [nodeA], or an empty list when no row has
		// VALIDATEFLAG = 1.
		return column("SELECT NODE FROM EOS_QRTZ_SCHEDULER WHERE VALIDATEFLAG = 1");
	}
}
