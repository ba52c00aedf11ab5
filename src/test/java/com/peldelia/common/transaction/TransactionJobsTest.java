/*
 * Builds two c3p0 pools to one MariaDB database, registers them as "default" and "conn_second",
 * and loads a TxManager config whose Default group names the data-source provider, so the
 * factory's manager covers both sources. Tests drive that shared manager directly with begin,
 * commit, rollback and rollback-only, check synchronization callbacks, and use
 * TransactionalMethodTemplate to call insert and insertAndFail by name, joining or suspending the
 * current transaction. count reads through a pool connection outside any transaction, so it sees
 * only committed rows. The table is emptied once per class and each test uses its own ids (1 to
 * 6), so their results do not depend on test order.
 */
package com.peldelia.common.transaction;

import static org.junit.Assert.*;

import com.allavan.common.connection.ConnectionHelper;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.ITransactionSynchronization;
import com.allavan.common.transaction.TransactionManagerFactory;
import com.allavan.common.transaction.TransactionSynchronizationManager;
import com.allavan.common.transaction.mbean.TxManagerConfigHandler;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.peldelia.common.transaction.impl.datasource.DataSourceTransactionManagerSetProvider;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.common.transaction.TransactionalMethodTemplate;
import com.peldelia.ext.system.method.LocalMethodCaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;

/** Transaction jobs 6-9 over two pools the test builds and registers behind the licence gate. */
public class TransactionJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ComboPooledDataSource pool;

	/**
	 * Obtained after the config is applied; every test ends each transaction it begins, so the
	 * next test starts with none.
	 */
	private static ITransactionManager tm;

	@BeforeClass
	public static void setUp() throws Exception {
		com.allavan.runtime.core.TraceLoggerFactory.configure(null);
		System.setProperty("com.peldelia.inner.flag.uinttest", "true");
		System.setProperty("allavan.app.config", tmp.getRoot().getPath());
		pool = pool();
		DataSourceCache.putDataSource("default", pool);
		// A second, separate pool, so a transaction has to span two distinct connections.
		DataSourceCache.putDataSource("conn_second", pool());
		Connection c = pool.getConnection();
		// InnoDB is needed for rollback to undo rows; the DELETE clears rows that earlier runs
		// left in the persistent table.
		c.createStatement().execute("CREATE TABLE IF NOT EXISTS conn_tx (id INT, ds VARCHAR(20)) ENGINE=InnoDB");
		c.createStatement().execute("DELETE FROM conn_tx");
		c.close();
		// Job 6: the Default group's provider builds the manager over the registered sources.
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<configuration><module name=\"TxManager\"><group name=\"Default\"><configValue key=\"Provider\">"
				+ DataSourceTransactionManagerSetProvider.class.getName() + "</configValue></group></module></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		// doLoad parses the file and doApply installs the provider; the factory is queried only
		// afterwards.
		TxManagerConfigHandler h = new TxManagerConfigHandler(new String[] { f.getPath() });
		h.doApply(h.doLoad());
		tm = TransactionManagerFactory.getTransactionManager();
	}

	/**
	 * Each call makes a new pool, so the two registered names never share connections.
	 */
	static ComboPooledDataSource pool() throws Exception {
		ComboPooledDataSource cpds = new ComboPooledDataSource();
		cpds.setDriverClass("org.mariadb.jdbc.Driver");
		cpds.setJdbcUrl("jdbc:mariadb://127.0.0.1:3306/backend?useMysqlMetadata=true");
		cpds.setUser("backend");
		cpds.setPassword("backend");
		cpds.setInitialPoolSize(1);
		return cpds;
	}

	/**
	 * Public, static and taking Integer (not int) because the template finds it by name with
	 * Integer.class and String.class; closing the connection does not end a surrounding
	 * transaction, as the rollback test shows.
	 */
	public static void insert(Integer id, String ds) throws Exception {
		Connection conn = ConnectionHelper.getConnection(ds);
		PreparedStatement ps = conn.prepareStatement("INSERT INTO conn_tx (id, ds) VALUES (?, ?)");
		ps.setInt(1, id);
		ps.setString(2, ds);
		ps.executeUpdate();
		ps.close();
		conn.close();
	}

	/** Inserts, then fails, after registering {@link #failed} with the transaction it runs in. */
	public static void insertAndFail(Integer id, String ds) throws Exception {
		// Registering needs an active transaction (see synchronizationCallbacks), so this only
		// works inside the transaction the suspending call opens.
		TransactionSynchronizationManager.registerSynchronization(failed);
		insert(id, ds);
		throw new IllegalStateException("failed after its insert");
	}

	/**
	 * status stays -1 until afterCompletion runs; Spring passes 0 for committed and 1 for rolled
	 * back.
	 */
	static class Outcome extends TransactionSynchronizationAdapter implements ITransactionSynchronization {
		int status = -1;

		public void afterCompletion(int s) {
			status = s;
		}
	}

	/**
	 * Static so the statically called insertAndFail can reach it and the test can read it
	 * afterwards.
	 */
	static Outcome failed = new Outcome();

	/**
	 * Both pools point at the same table, so one count covers rows written through either source.
	 */
	private static int count(int id) throws Exception {
		Connection c = pool.getConnection();
		PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM conn_tx WHERE id = ?");
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		c.close();
		return n;
	}

	/** Jobs 6 and 7: rollback leaves no row in either source, commit keeps it, rollback-only makes commit fail. */
	@Test
	public void localTransactions() throws Exception {
		assertEquals(ITransactionManager.Status.STATUS_NO_TRANSACTION, tm.getStatus());
		tm.begin();
		assertEquals(ITransactionManager.Status.STATUS_ACTIVE, tm.getStatus());
		insert(1, "default");
		// count(1) = 0 afterwards means neither of the two rows survived, i.e. the rollback
		// reached both connections.
		insert(1, "conn_second");
		tm.rollback();
		assertEquals(0, count(1));
		tm.begin();
		insert(2, "default");
		tm.commit();
		assertEquals(1, count(2));
		tm.begin();
		insert(3, "default");
		tm.setRollbackOnly();
		try {
			// Commit on a rollback-only transaction must throw and leave id 3 unwritten.
			tm.commit();
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("rollback-only"));
		}
		assertEquals(0, count(3));
	}

	/** Job 8: callbacks learn the outcome; registering outside a transaction fails. */
	@Test
	public void synchronizationCallbacks() {
		// An array so the local class can write the result back.
		final int[] status = { -1 };
		class Sync extends TransactionSynchronizationAdapter implements ITransactionSynchronization {
			public void afterCompletion(int s) {
				status[0] = s;
			}
		}
		Sync sync = new Sync();
		try {
			// Outside a transaction registration throws IllegalStateException.
			TransactionSynchronizationManager.registerSynchronization(sync);
			fail();
		} catch (IllegalStateException expected) {
		}
		tm.begin();
		// Registered afresh for each transaction; 0 after the commit, then 1 after the rollback.
		TransactionSynchronizationManager.registerSynchronization(sync);
		assertTrue(TransactionSynchronizationManager.isExistSynchronization(sync));
		tm.commit();
		assertEquals(0, status[0]);
		tm.begin();
		TransactionSynchronizationManager.registerSynchronization(sync);
		tm.rollback();
		assertEquals(1, status[0]);
	}

	/** Job 9: the suspending call's work survives the outer rollback; the joining call's does not. */
	@Test
	public void joinAndSuspend() throws Throwable {
		TransactionalMethodTemplate template = new TransactionalMethodTemplate(LocalMethodCaller.getInstance());
		tm.begin();
		// The suspending call runs in its own transaction, so id 4 stays after the outer rollback;
		// the joining call's id 5 is undone with it.
		template.callMethodSuspendTransaction(TransactionJobsTest.class.getName(), "insert", new Class[] { Integer.class,
				String.class }, new Object[] { 4, "default" });
		template.callMethodJoinTransaction(TransactionJobsTest.class.getName(), "insert", new Class[] { Integer.class,
				String.class }, new Object[] { 5, "default" });
		tm.rollback();
		assertEquals(1, count(4));
		assertEquals(0, count(5));
	}

	/** Job 9: a suspending call that throws has its own transaction rolled back, not committed. */
	@Test
	public void failedSuspendedCallRollsBack() throws Throwable {
		TransactionalMethodTemplate template = new TransactionalMethodTemplate(LocalMethodCaller.getInstance());
		try {
			// No outer transaction exists here; the template's own transaction is rolled back and
			// insertAndFail's exception reaches the caller unwrapped.
			template.callMethodSuspendTransaction(TransactionJobsTest.class.getName(), "insertAndFail", new Class[] { Integer.class,
					String.class }, new Object[] { 6, "default" });
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(TransactionSynchronizationAdapter.STATUS_ROLLED_BACK, failed.status);
	}
}
