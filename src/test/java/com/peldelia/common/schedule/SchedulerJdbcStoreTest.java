/*
 * Tests the database-backed job store on MariaDB and schedulers built from configuration. The pool
 * is registered once as "default", and before each test the tables with the three prefixes the
 * tests use are dropped, so each test starts without Quartz tables. Table counts show what each
 * step does: asking for a scheduler instance creates 13 tables, and stopping with true drops them.
 * The tests expect the "default" scheduler to use the EOS_QRTZ_ prefix and others their
 * lower-cased name plus "_". Errors are checked through their ScheduleRuntimeException codes and
 * the thread's transaction status afterwards.
 */
package com.peldelia.common.schedule;

import static com.peldelia.common.schedule.ScheduleTestSupport.*;
import static org.junit.Assert.*;

import com.allavan.common.config.mbean.Config;
import com.allavan.common.schedule.mbean.AppScheduleConfigHandler;
import com.allavan.common.schedule.mbean.ScheduleConfigModel;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.TransactionManagerFactory;
import com.peldelia.common.schedule.impl.QuartzTableHelper;
import com.peldelia.common.schedule.impl.SchedulerCache;
import com.peldelia.common.schedule.impl.SchedulerFacade;
import com.peldelia.common.schedule.impl.base.MethodTaskDetail;
import com.peldelia.common.schedule.impl.taskstore.DataSourceJobStoreCMT;
import com.peldelia.ext.common.schedule.ExceptionConstant;
import com.peldelia.ext.common.schedule.ITrigger;
import com.peldelia.ext.common.schedule.ScheduleRuntimeException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.SchedulerException;
import org.quartz.simpl.RAMJobStore;

/** The persistent job store on MariaDB and schedulers made from configuration. */
public class SchedulerJdbcStoreTest {

	@BeforeClass
	public static void pool() throws Exception {
		registerPool("default");
	}

	@Before
	public void clean() throws Exception {
		dropTables("EOS_QRTZ_");
		dropTables("batch_");
		dropTables("ramds_");
	}

	/**
	 * Configures only the job store class and the name of its data source.
	 */
	private static SchedulerFacade jdbcFacade(String name, String jobStore, String dataSource) {
		SchedulerFacade sf = new SchedulerFacade(name);
		Map<String, String> cfg = new HashMap<String, String>();
		cfg.put("org.quartz.jobStore.class", jobStore);
		cfg.put("org.quartz.jobStore.dataSource", dataSource);
		sf.configure(cfg);
		return sf;
	}

	@Test
	public void tablesCreatedTasksPersistedTablesDropped() throws Exception {
		SchedulerFacade sf = jdbcFacade("default", DataSourceJobStoreCMT.class.getName(), "default");
		// Asking for the instance is what creates the tables counted below.
		sf.getSchedulerInstance();
		assertEquals(13, tables("EOS_QRTZ_").size());
		// One row for each of the five Quartz locks.
		assertEquals(Arrays.asList("CALENDAR_ACCESS", "JOB_ACCESS", "MISFIRE_ACCESS", "STATE_ACCESS", "TRIGGER_ACCESS"),
				column("SELECT LOCK_NAME FROM EOS_QRTZ_LOCKS ORDER BY 1"));
		// The scheduler control row starts out valid.
		assertEquals(Arrays.asList("SCHEDULE_CTRL"), column("SELECT UUID FROM EOS_QRTZ_SCHEDULER WHERE VALIDATEFLAG = 1"));

		sf.addTask(new MethodTaskDetail("t1", ScheduleTestSupport.class.getName(), "hello", new Object[] { "db1" }, false), simple(0, 0));
		// Tasks of the "default" scheduler are stored in group "eos:group:default".
		assertEquals(Arrays.asList("t1"), column("SELECT JOB_NAME FROM EOS_QRTZ_JOB_DETAILS WHERE JOB_GROUP = ?", "eos:group:default"));
		try {
			// A trigger for a task that does not exist.
			sf.addTrigger("nosuch", new ITrigger[] { simple(0, 0) });
			fail();
		} catch (ScheduleRuntimeException e) {
			assertEquals(ExceptionConstant.SCHEDULING_13106070, e.getCode());
		}
		// a task the store cannot keep (an argument that does not serialize) is an error too
		try {
			sf.addTask(new MethodTaskDetail("t2", ScheduleTestSupport.class.getName(), "hello", new Object[] { new Object() }, false));
			fail();
		} catch (ScheduleRuntimeException e) {
			assertEquals(ExceptionConstant.SCHEDULING_13106090, e.getCode());
		}
		// the failed calls leave no transaction open on this thread
		assertEquals(ITransactionManager.Status.STATUS_NO_TRANSACTION, TransactionManagerFactory.getTransactionManager().getStatus());
		assertTrue(sf.start());
		assertTrue(await(() -> calls("db1") == 1, 5000));
		// Read before stop, because the check below looks for threads whose names contain it.
		String id = sf.getSchedulerInstance().getSchedulerInstanceId();
		assertTrue(sf.stop());
		// the job store's misfire thread ends with the scheduler
		assertTrue(await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains(id)), 2000));

		SchedulerFacade again = jdbcFacade("default", DataSourceJobStoreCMT.class.getName(), "default");
		// A second facade with the same name finds t1 in the tables.
		assertArrayEquals(new String[] { "t1" }, again.getAllTaskName());
		// stop(true) also drops the tables.
		assertTrue(again.stop(true));
		assertEquals(0, tables("EOS_QRTZ_").size());
	}

	@Test
	public void storeAndDatabaseChecks() throws Exception {
		// not a JDBC store: no tables made, and Quartz refuses the data source
		for (String store : new String[] { RAMJobStore.class.getName(), "no.such.Store" }) {
			// The same "ramds" name each time; tables() then confirms that none were made.
			SchedulerFacade other = jdbcFacade("ramds", store, "default");
			try {
				other.addTask(new MethodTaskDetail("r", ScheduleTestSupport.class.getName(), "hello", new Object[] { "r" }, false));
				fail();
			} catch (ScheduleRuntimeException e) {
				assertEquals(ExceptionConstant.SCHEDULING_13106090, e.getCode());
			}
			// the failed creation leaves no transaction open on this thread
			assertEquals(ITransactionManager.Status.STATUS_NO_TRANSACTION, TransactionManagerFactory.getTransactionManager().getStatus());
			assertEquals(0, tables("ramds_").size());
		}

		// A data source name that was never registered.
		SchedulerFacade unknown = jdbcFacade("ramds", DataSourceJobStoreCMT.class.getName(), "nosuch");
		try {
			unknown.getSchedulerInstance();
			fail();
		} catch (SchedulerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Create quartz table error"));
		}
		try {
			// A blank name is rejected with NullPointerException, an unknown one below with
			// IllegalArgumentException.
			QuartzTableHelper.checkDatasource(" ");
			fail();
		} catch (NullPointerException e) {
		}
		try {
			QuartzTableHelper.checkDatasource("nosuch");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void schedulersFollowTheConfiguration() throws Exception {
		// Two scheduler groups, Default and Batch, both on the "default" data source, Batch with
		// three threads.
		File file = File.createTempFile("sched-config", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<configuration><module name=\"Schedule\">"
				+ "<group name=\"Default\"><configValue key=\"DataSouceName\">default</configValue></group>"
				+ "<group name=\"Batch\"><configValue key=\"DataSouceName\">default</configValue>"
				+ "<configValue key=\"org.quartz.threadPool.threadCount\">3</configValue></group>"
				+ "</module></configuration>").getBytes("UTF-8"));
		AppScheduleConfigHandler handler = new AppScheduleConfigHandler(new String[] { file.getPath() });
		Config<ScheduleConfigModel> mbean = new Config<ScheduleConfigModel>(handler);
		ScheduleConfigModel model = mbean.load();
		mbean.apply(model);
		// Sorted so the comparison does not depend on key order; the keys come back lower-cased
		// though the groups are "Default" and "Batch".
		String[] keys = SchedulerCache.keys();
		Arrays.sort(keys);
		assertArrayEquals(new String[] { "batch", "default" }, keys);
		assertEquals(13, tables("EOS_QRTZ_").size());
		assertEquals(13, tables("batch_").size());
		// The test looks Batch up under both "Batch" and "batch".
		assertEquals(3, SchedulerCache.getSchedulerInstance("Batch").getSchedulerInstance().getMetaData().getThreadPoolSize());

		ScheduleConfigModel.SchedulerItem batch = model.getSchedulerMap().remove("Batch");
		// Applying the model without Batch removes it from the cache and drops its tables.
		mbean.apply(model);
		assertArrayEquals(new String[] { "default" }, SchedulerCache.keys());
		assertEquals(0, tables("batch_").size());

		// back with other settings: a new scheduler, not the one stopped
		batch.getExtProperty().setProperty("org.quartz.threadPool.threadCount", "2");
		model.getSchedulerMap().put("Batch", batch);
		mbean.apply(model);
		assertEquals(2, SchedulerCache.getSchedulerInstance("batch").getSchedulerInstance().getMetaData().getThreadPoolSize());

		// handler.stop stops the schedulers but leaves them in the cache, so they can still be
		// looked up below.
		handler.stop(model);
		assertFalse(SchedulerCache.getSchedulerInstance("default").isStarted());
		// stop(true) drops the remaining tables.
		SchedulerCache.getSchedulerInstance("batch").stop(true);
		SchedulerCache.getSchedulerInstance("default").stop(true);
	}
}
