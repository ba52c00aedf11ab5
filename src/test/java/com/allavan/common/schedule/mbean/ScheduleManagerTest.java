/*
 * Exercises the ScheduleManager MBean through the local MBean server. The groups for the schedule
 * config handler and the manager are cut out of the shipped config/user-config.xml with a regular
 * expression, wrapped in a Mbean module in a temporary file, and started by the MBean config
 * handler. The test then adds a method task whose trigger fires a minute ahead, lists, pauses and
 * deletes it over JMX, and queries data source and scheduler state. The finally block stops the
 * handler and the default scheduler even when an assertion fails.
 */
package com.allavan.common.schedule.mbean;

import static org.junit.Assert.*;

import com.allavan.common.management.mbean.AppMbeanConfigHandler;
import com.allavan.common.management.mbean.MbeanConfigModel;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.management.ObjectNameFactory;
import com.peldelia.common.schedule.ScheduleTestSupport;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.impl.base.MethodTaskDetail;
import com.peldelia.ext.common.schedule.ITaskDetail;
import com.peldelia.ext.common.schedule.ITrigger;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/** The ScheduleManager MBean, registered from the shipped config/ by the Mbean module. */
public class ScheduleManagerTest {

	@SuppressWarnings("unchecked")
	@Test
	public void tasksOverJmx() throws Exception {
		// the two groups of this area, as shipped in config/
		String shipped = new String(Files.readAllBytes(Paths.get("config/user-config.xml")), "UTF-8");
		StringBuilder xml = new StringBuilder("<configuration><module name=\"Mbean\">");
		for (Class<?> c : new Class<?>[] { AppScheduleConfigHandler.class, ScheduleManager.class }) {
			// The pattern takes a group whose body contains the class name. The (?!</group>) step
			// keeps a match from starting in an earlier group and running on into this one.
			// Without DOTALL, the dot stops at line ends, so each group must sit on one line of
			// the shipped file.
			Matcher m = Pattern.compile("<group name=\"\\w+\">(?:(?!</group>).)*" + c.getName() + "<.*?</group>").matcher(shipped);
			assertTrue(c.getName(), m.find());
			xml.append(m.group());
		}
		File file = File.createTempFile("sched-mbean", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.append("</module></configuration>").toString().getBytes("UTF-8"));
		AppMbeanConfigHandler mbeans = new AppMbeanConfigHandler(new String[] { file.getPath() });
		MbeanConfigModel model = mbeans.doLoad();
		// start registers the MBeans named in the model; the check below confirms the config MBean
		// is registered too.
		mbeans.start(model);
		try {
			MBeanServer mbs = LocalMBeanServerFactory.getLocalMBeanServer();
			String app = ApplicationContext.getInstance().getAppName();
			// The null contribution argument builds the application-level name under which the
			// manager is looked up.
			ObjectName name = ObjectNameFactory.buildObjectName("management", app, null, "ScheduleManager");
			assertTrue(mbs.isRegistered(ObjectNameFactory.buildObjectName("config", app, null, "AppScheduleConfig")));

			assertArrayEquals(new String[] { "default" }, (String[]) mbs.getAttribute(name, "AllSchedulers"));
			// JMX matches an operation by the declared parameter type names given here, not by the
			// classes of the arguments passed.
			String[] sig = { String.class.getName(), ITaskDetail.class.getName(), ITrigger.class.getName() };
			// Firing a minute from now keeps the task scheduled while it is listed, paused and
			// deleted.
			ITrigger later = new ScheduleTestSupport.TestTrigger(new org.quartz.SimpleTrigger("t", null, new java.util.Date(System.currentTimeMillis() + 60000)));
			mbs.invoke(name, "addTask", new Object[] { "Default", new MethodTaskDetail("m", "x.Y", "run", new Object[] { new Object(), "k" }, false), later }, sig);

			List<Map<String, Object>> all = (List<Map<String, Object>>) mbs.invoke(name, "allTaskDetails", new Object[] { "default" }, new String[] { "java.lang.String" });
			assertEquals(1, all.size());
			assertEquals("m", all.get(0).get("taskName"));
			assertEquals(3, all.get(0).get("taskType"));
			assertFalse(all.get(0).containsKey("quartzJobDetail"));
			// the light detail drops arguments that cannot cross the wire
			Object[] args = ((MethodTaskDetail) all.get(0).get("taskDetail")).getTargetArgs();
			assertNull(args[0]);
			assertEquals("k", args[1]);

			String[] two = { "java.lang.String", "java.lang.String" };
			mbs.invoke(name, "pauseTask", new Object[] { "default", "m" }, two);
			assertArrayEquals(new String[] { "m" }, (String[]) mbs.invoke(name, "stateTaskNames", new Object[] { "default", 1 }, new String[] { "java.lang.String", "int" }));
			mbs.invoke(name, "deleteTask", new Object[] { "default", "m" }, two);
			assertEquals(0, ((String[]) mbs.invoke(name, "allTaskNames", new Object[] { "default" }, new String[] { "java.lang.String" })).length);

			// A null data source name answers true and an unknown name false. The default
			// scheduler reports not started, and stopScheduler returns true.
			assertEquals(true, mbs.invoke(name, "isDataSourceAvailable", new Object[] { null }, new String[] { "java.lang.String" }));
			assertEquals(false, mbs.invoke(name, "isDataSourceAvailable", new Object[] { "nosuch" }, new String[] { "java.lang.String" }));
			assertEquals(false, mbs.invoke(name, "schedulerStarted", new Object[] { "default" }, new String[] { "java.lang.String" }));
			assertEquals(true, mbs.invoke(name, "stopScheduler", new Object[0], new String[0]));
		} finally {
			mbeans.stop(model);
			// The default scheduler is also stopped directly, so the test does not leave it
			// running.
			SchedulerCache.getSchedulerInstance("default").stop();
		}
	}
}
