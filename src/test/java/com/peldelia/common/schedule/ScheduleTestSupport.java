/*
 * Helpers shared by the schedule tests. simple wraps a Quartz SimpleTrigger in TestTrigger. hello
 * and slow are the static targets that method tasks call; they record counts per key and the peak
 * number of overlapping slow calls in static fields shared by every test in the JVM. registerPool
 * installs a MariaDB pool and a default transaction manager, which column, tables and dropTables
 * then use through the "default" data source, and await polls a condition until a deadline.
 */
package com.peldelia.common.schedule;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.peldelia.common.transaction.impl.DefaultTransactionManager;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.common.schedule.ITrigger;
import com.peldelia.ext.common.transaction.TransactionManagerCacher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/** Shared pieces of the schedule tests: a trigger wrapper, a task target, the MariaDB pool. */
public class ScheduleTestSupport {

	public static final String URL = "jdbc:mariadb://127.0.0.1:3306/backend?useMysqlMetadata=true";

	/**
	 * Adapts a Quartz Trigger to the ITrigger the facade takes.
	 */
	public static class TestTrigger implements ITrigger {
		private final Trigger trigger;

		public TestTrigger(Trigger trigger) {
			this.trigger = trigger;
		}

		public ITrigger clone() {
			// Clones the wrapped trigger, so the copy does not share it with the original.
			return new TestTrigger((Trigger) trigger.clone());
		}

		public Trigger getTrigger() {
			return trigger;
		}
	}

	/** Fires now, then repeatCount more times every intervalMs. */
	public static ITrigger simple(int repeatCount, long intervalMs) {
		// Named "t" with no group and no end time. simple(1, 500) fires now and 500 ms later, two
		// calls in all; a repeat count of -1 is Quartz's repeat-indefinitely.
		return new TestTrigger(new SimpleTrigger("t", null, new Date(), null, repeatCount, intervalMs));
	}

	/** Target of the method tasks: counts calls by key and the most running at once. */
	public static final Map<String, AtomicInteger> CALLS = new ConcurrentHashMap<String, AtomicInteger>();
	public static final AtomicInteger running = new AtomicInteger();
	public static final AtomicInteger maxRunning = new AtomicInteger();

	public static void hello(String key) {
		CALLS.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
	}

	public static void slow(String key, long ms) throws InterruptedException {
		// Records the peak: a call starting while another sleeps sees running at 2, and maxRunning
		// keeps the larger value.
		maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
		Thread.sleep(ms);
		running.decrementAndGet();
		// Counted only after the sleep, so calls(key) rises once a call has finished.
		hello(key);
	}

	public static int calls(String key) {
		AtomicInteger n = CALLS.get(key);
		// 0 for a key never called.
		return n == null ? 0 : n.get();
	}

	/** A c3p0 pool on MariaDB registered as the named data source, and a transaction manager over it. */
	public static void registerPool(String name) throws Exception {
		ComboPooledDataSource pool = new ComboPooledDataSource();
		pool.setDriverClass("org.mariadb.jdbc.Driver");
		pool.setJdbcUrl(URL);
		pool.setUser("backend");
		pool.setPassword("backend");
		// Keeps at least one connection and makes a single acquire attempt before failing.
		pool.setMinPoolSize(1);
		pool.setAcquireRetryAttempts(1);
		DataSourceCache.putDataSource(name, pool);
		// The default transaction manager runs over the same pool.
		TransactionManagerCacher.put(TransactionManagerCacher.DEFAULT_TX_MANAGER_NAME,
				new DefaultTransactionManager(new DataSourceTransactionManager(DataSourceCache.getDataSource(name))));
	}

	public static List<Object> column(String sql, Object... params) throws Exception {
		// Always reads through "default", so registerPool("default") must have run first.
		Connection conn = DataSourceCache.getDataSource("default").getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			List<Object> values = new ArrayList<Object>();
			// execute is false for statements without a result set, such as DROP, which then give
			// an empty list.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					values.add(rs.getObject(1));
				}
			}
			return values;
		} finally {
			conn.close();
		}
	}

	public static List<Object> tables(String prefix) throws Exception {
		// "_" is the one-character wildcard of LIKE, so it is escaped: "EOS_QRTZ_" becomes
		// "EOS\_QRTZ\_%" and matches only that literal prefix.
		return column("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE ? ORDER BY 1",
				prefix.replace("_", "\\_") + "%");
	}

	public static void dropTables(String prefix) throws Exception {
		for (Object table : tables(prefix)) {
			column("DROP TABLE " + table);
		}
	}

	public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before the deadline, so one already true returns true at once;
		// otherwise it is retried every 50 ms until the deadline passes.
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/** A condition that cannot be read yet (e.g. its table is missing) does not hold. */
	private static boolean holds(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			return false;
		}
	}
}
