/*
 * Runs the JNDI data-source and JTA provider tests over an in-memory JNDI context and Bitronix.
 * setUp configures Bitronix with a "null" journal, creates the XA pool "conn_xa" over MariaDB
 * through LrcXADataSource, binds the transaction manager, user transaction and pool by name, and
 * prepares table conn_jta. load writes a one-group TxManager config naming a provider, clears the
 * cached Default manager, applies the config and returns the factory's manager. Tests then begin,
 * roll back and commit through it while inserting through the XA pool and counting through a plain
 * connection outside the transaction. tearDown closes the pool and then shuts Bitronix down.
 */
package com.peldelia.common.transaction.impl.jta;

import static org.junit.Assert.*;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;
import bitronix.tm.resource.jdbc.lrc.LrcXADataSource;

import com.allavan.common.connection.ConnectionHelper;
import com.allavan.common.connection.mbean.DataSourceConfigHandler;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.TransactionManagerFactory;
import com.allavan.common.transaction.mbean.TxManagerConfigHandler;
import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.common.transaction.TransactionManagerCacher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/** JNDI data sources and the JTA providers on the stand-ins: in-memory JNDI, Bitronix, the WebLogic/WebSphere lookup stubs. */
public class JtaProvidersTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Used both for the XA pool's driver and for the plain connections that set up and count rows.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/backend?useMysqlMetadata=true";

	/**
	 * Pooled XA source whose connections join the running Bitronix transaction; only this pool is
	 * used for writes.
	 */
	private static PoolingDataSource xa;

	@BeforeClass
	public static void setUp() throws Exception {
		com.allavan.runtime.core.TraceLoggerFactory.configure(null);
		// The config names jdbc/conn_xa while the binding below is java:jdbc/conn_xa, so the
		// lookup only succeeds with the prefix this "jboss" server type adds.
		System.setProperty("allavan.appServerType", "jboss");
		System.setProperty("allavan.app.config", tmp.getRoot().getPath());
		// Bitronix configuration has to be set before the manager is first created; the "null"
		// journal keeps no transaction log on disk.
		TransactionManagerServices.getConfiguration().setJournal("null").setServerId("conn_jta");
		BitronixTransactionManager btm = TransactionManagerServices.getTransactionManager();
		xa = new PoolingDataSource();
		xa.setClassName(LrcXADataSource.class.getName());
		xa.setUniqueName("conn_xa");
		xa.setMaxPoolSize(2);
		xa.getDriverProperties().setProperty("driverClassName", "org.mariadb.jdbc.Driver");
		xa.getDriverProperties().setProperty("url", URL);
		xa.getDriverProperties().setProperty("user", "backend");
		xa.getDriverProperties().setProperty("password", "backend");
		// Initialised before binding, so lookups get a ready pool.
		xa.init();
		// Activates the builder as the default naming context, so lookups made through a new
		// InitialContext see these bindings.
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		jndi.bind("java:/TransactionManager", btm);
		// The same Bitronix object serves both names because it implements both the transaction
		// manager and the user transaction interfaces.
		jndi.bind("java:comp/UserTransaction", btm);
		jndi.bind("java:jdbc/conn_xa", xa);
		// Plain JDBC outside Bitronix, so table setup is not part of any transaction.
		Connection c = DriverManager.getConnection(URL, "backend", "backend");
		c.createStatement().execute("CREATE TABLE IF NOT EXISTS conn_jta (id INT) ENGINE=InnoDB");
		c.createStatement().execute("DELETE FROM conn_jta");
		c.close();
	}

	@AfterClass
	public static void tearDown() {
		xa.close();
		TransactionManagerServices.getTransactionManager().shutdown();
	}

	private static File file(String module, String groups) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<configuration><module name=\"" + module + "\">" + groups + "</module></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Clears the cached Default manager first, so each call starts from no manager whatever group
	 * the previous call loaded.
	 */
	private static ITransactionManager load(String group, Class<?> provider) throws Exception {
		TxManagerConfigHandler h = new TxManagerConfigHandler(new String[] { file("TxManager", "<group name=\"" + group
				+ "\"><configValue key=\"Provider\">" + provider.getName() + "</configValue></group>").getPath() });
		TransactionManagerCacher.put("Default", null);
		h.doApply(h.doLoad());
		return TransactionManagerFactory.getTransactionManager();
	}

	private static void insert(int id) throws Exception {
		// No explicit commit: whether the row stays depends only on the surrounding transaction's
		// outcome.
		Connection c = xa.getConnection();
		PreparedStatement ps = c.prepareStatement("INSERT INTO conn_jta (id) VALUES (?)");
		ps.setInt(1, id);
		ps.executeUpdate();
		c.close();
	}

	private static int count(int id) throws Exception {
		// A plain DriverManager connection sees only committed rows.
		Connection c = DriverManager.getConnection(URL, "backend", "backend");
		PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM conn_jta WHERE id = ?");
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		c.close();
		return n;
	}

	/** Issue 7 job 1: a Jndi-Name group resolves with the JBoss prefix and meets the gate; a missing name becomes an exception source. */
	@Test
	public void jndiDataSources() throws Exception {
		DataSourceConfigHandler h = new DataSourceConfigHandler(new String[] { file("DataSource",
				"<group name=\"conn_jndi\"><configValue key=\"Jndi-Name\">jdbc/conn_xa</configValue></group>"
						+ "<group name=\"conn_gone\"><configValue key=\"Jndi-Name\">jdbc/conn_gone</configValue></group>").getPath() });
		h.doApply(h.doLoad());
		// Each pair is a group name and its expected code: conn_jndi is bound but refused,
		// conn_gone has no binding.
		for (String[] c : new String[][] { { "conn_jndi", ExceptionConstant.NO_L7E_13102002 },
				{ "conn_gone", ExceptionConstant.CANNOT_FOUND_DATASOURCE_13102001 } }) {
			try {
				ConnectionHelper.getConnection(c[0]).close();
				fail(c[0]);
			} catch (EOSRuntimeException e) {
				assertEquals(c[1], e.getCode());
			}
		}
	}

	/** Issue 7 job 2 on the JBoss provider: rollback leaves no work, rollback-only makes commit fail, commit keeps the work. */
	@Test
	public void jbossProvider() throws Exception {
		ITransactionManager tm = load("Jboss", JbossJtaTransactionManagerProvider.class);
		tm.begin();
		insert(1);
		tm.rollback();
		assertEquals(0, count(1));
		tm.begin();
		insert(2);
		tm.setRollbackOnly();
		try {
			tm.commit();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(0, count(2));
		tm.begin();
		insert(3);
		tm.commit();
		assertEquals(1, count(3));
	}

	/** Issue 7 job 2 on the WebLogic and WebSphere providers over their lookup stand-ins. */
	@Test
	public void webLogicAndWebSphereProviders() throws Exception {
		// Set only for these two providers and cleared in finally so other tests run without it.
		System.setProperty("com.peldelia.inner.flag.uinttest", "true");
		try {
			// Each provider uses two ids, one rolled back and one committed: 10 and 11 for the
			// first, 12 and 13 for the second.
			int id = 10;
			for (Class<?> provider : new Class[] { WebLogicJtaTransactionManagerProvider.class,
					WebSphereJtaTransactionManagerProvider.class }) {
				ITransactionManager tm = load("Default", provider);
				tm.begin();
				insert(id);
				tm.rollback();
				assertEquals(0, count(id));
				tm.begin();
				insert(++id);
				tm.commit();
				assertEquals(1, count(id++));
			}
		} finally {
			System.clearProperty("com.peldelia.inner.flag.uinttest");
		}
	}
}
