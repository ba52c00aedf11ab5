/*
 * Loads DataSource configurations and checks what reaches the caches, the c3p0 registry and the
 * database. handler writes a DataSource module to a temp file and wraps it in a config handler;
 * c3p0Group builds one pool group; newConnections counts connections opened after a mark by
 * reading MariaDB's process list. code runs an action and returns the code of an
 * EOSRuntimeException, or null when none is thrown. Tests also put pools, isolations and
 * references straight into the static DataSourceCache and DataSourceReference, so those entries
 * persist across tests until something unloads them.
 */
package com.peldelia.ext.common.connection;

import static org.junit.Assert.*;

import com.allavan.common.connection.ConnectionHelper;
import com.allavan.common.connection.DataSourceHelper;
import com.allavan.common.connection.mbean.DataSourceConfigHandler;
import com.allavan.common.connection.mbean.DataSourceConfigModel;
import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.runtime.resource.ContributionMetaData;
import com.allavan.system.exception.EOSRuntimeException;
import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.peldelia.common.connection.impl.datasource.DataSourceReference;
import com.peldelia.common.connection.impl.datasource.ext.UnconfirmedDataSource;
import com.peldelia.common.connection.impl.datasource.ext.UnlicensedDataSource;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.infra.connection.ConnectionWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Data source jobs 1-4: configured sources meet the licence gate; connections come from pools the test builds. */
public class DataSourceJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by the built pools, the config groups and the process-list query.
	 */
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/backend?useMysqlMetadata=true";

	@BeforeClass
	public static void setUp() {
		System.setProperty("allavan.app.config", tmp.getRoot().getPath());
	}

	/**
	 * Initial and minimum size 1, so the pool opens and keeps at least one connection.
	 */
	static ComboPooledDataSource pool() throws Exception {
		ComboPooledDataSource cpds = new ComboPooledDataSource();
		cpds.setDriverClass("org.mariadb.jdbc.Driver");
		cpds.setJdbcUrl(URL);
		cpds.setUser("backend");
		cpds.setPassword("backend");
		cpds.setInitialPoolSize(1);
		cpds.setMinPoolSize(1);
		return cpds;
	}

	/**
	 * The extra text goes inside the group, e.g. c3p0Group("conn_bad", a MaxPoolSize of "many")
	 * yields a group with a value that cannot be parsed as a number.
	 */
	private static String c3p0Group(String name, String extra) {
		return "<group name=\"" + name + "\"><configValue key=\"C3p0-DriverClass\">org.mariadb.jdbc.Driver</configValue>"
				+ "<configValue key=\"C3p0-Url\">" + URL + "</configValue><configValue key=\"C3p0-UserName\">backend</configValue>"
				+ "<configValue key=\"C3p0-Password\">backend</configValue>" + extra + "</group>";
	}

	/**
	 * Overwrites the file on every call, so each handler sees only the groups passed in.
	 */
	private static DataSourceConfigHandler handler(File f, String groups) throws Exception {
		Files.write(f.toPath(), ("<configuration><module name=\"DataSource\">" + groups + "</module></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		return new DataSourceConfigHandler(new String[] { f.getPath() });
	}

	/** {open connections to the test database newer than mark, besides the asking one; the asking one's id} */
	private static long[] newConnections(long mark) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "backend", "backend"); PreparedStatement ps = c.prepareStatement(
				"SELECT COUNT(*), CONNECTION_ID() FROM information_schema.PROCESSLIST WHERE DB = 'backend' AND ID > ? AND ID <> CONNECTION_ID()")) {
			ps.setLong(1, mark);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return new long[] { rs.getLong(1), rs.getLong(2) };
		}
	}

	/**
	 * Exceptions of any other type propagate to the test.
	 */
	private static String code(Runnable r) {
		try {
			r.run();
		} catch (EOSRuntimeException e) {
			return e.getCode();
		}
		return null;
	}

	/** Job 1 and the gate: the configured pool is opened, refused and destroyed with no connection left open; the refusal reaches callers with 13102002; bad groups become exception sources. */
	@Test
	public void configuredSourcesMeetTheGate() throws Exception {
		DataSourceConfigHandler h = handler(tmp.newFile(), c3p0Group("conn_conf", "<configValue key=\"C3p0-MinPoolSize\">1</configValue><configValue key=\"C3p0-PoolSize\">10</configValue>"
				+ "<configValue key=\"Transaction-Isolation\">ISOLATION_SERIALIZABLE</configValue>")
				+ c3p0Group("conn_bad", "<configValue key=\"C3p0-MaxPoolSize\">many</configValue>")
				+ "<group name=\"conn_jndi\"><configValue key=\"Jndi-Name\">jdbc/conn_missing</configValue></group>");
		// doLoad only parses; the pool count is taken afterwards so that any pool toLoad leaves
		// behind shows up as a difference.
		DataSourceConfigModel model = h.doLoad();
		int pools = C3P0Registry.getNumPooledDataSources();
		long mark = newConnections(Long.MAX_VALUE)[1];
		h.toLoad(model);
		assertEquals("refused pool destroyed", pools, C3P0Registry.getNumPooledDataSources());
		// Gives the server time to drop closed connections before they are counted.
		Thread.sleep(500);
		assertEquals("connections left open", 0, newConnections(mark)[0]);
		assertEquals(ExceptionConstant.NO_L7E_13102002, code(() -> DataSourceCache.getDataSource("conn_conf")));
		assertEquals(ExceptionConstant.NO_L7E_13102002, code(() -> ConnectionHelper.getConnection("conn_conf")));
		// -1 means no isolation is kept for the refused source, although its group asked for
		// SERIALIZABLE.
		assertEquals(-1, DataSourceCache.getTransactionIsolation("conn_conf"));
		try {
			// The bad MaxPoolSize does not stop the source from being registered; the
			// NumberFormatException only appears when a connection is requested.
			DataSourceCache.getDataSource("conn_bad").getConnection();
			fail();
		} catch (NumberFormatException expected) {
		}
		assertEquals(ExceptionConstant.CANNOT_FOUND_DATASOURCE_13102001,
				code(() -> ConnectionHelper.getConnection("conn_jndi")));
	}

	/** Job 2: a plain password is stored as {3DES} once and read back in plain text; JNDI groups keep Database-Type. */
	@Test
	public void passwordsAreStoredEncrypted() throws Exception {
		File f = tmp.newFile();
		DataSourceConfigHandler h = handler(f, "<group name=\"conn_pw\"><configValue key=\"C3p0-Password\">secret</configValue></group>"
				+ "<group name=\"conn_j\"><configValue key=\"Jndi-Name\">jdbc/x</configValue><configValue key=\"Database-Type\">MySql</configValue></group>");
		// The first load returns the plain value and rewrites the file with it encrypted.
		assertEquals("secret", ((C3p0DataSourceItem) h.doLoad().getItem("conn_pw")).getC3p0Password());
		String saved = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("{3DES}") && !saved.contains("secret"));
		long modified = f.lastModified();
		// The pause makes any rewrite by the second load leave a later modification time.
		Thread.sleep(50);
		DataSourceConfigModel model = h.doLoad();
		assertEquals("secret", ((C3p0DataSourceItem) model.getItem("conn_pw")).getC3p0Password());
		assertEquals("MySql", model.getItem("conn_j").getDatabaseType());
		// An unchanged time shows the second load did not rewrite an already encrypted value.
		assertEquals(modified, f.lastModified());
	}

	/** Job 3: unload destroys the c3p0 pools and drops every name, refused ones too. */
	@Test
	public void unloadDestroysPools() throws Exception {
		ComboPooledDataSource cpds = pool();
		DataSourceCache.putDataSource("conn_unload", cpds);
		// Opening a connection puts the pool to work before unload has to destroy it.
		ConnectionHelper.getConnection("conn_unload").close();
		assertTrue(C3P0Registry.getPooledDataSources().contains(cpds));
		// A refused entry, which unload must remove by name even though it is no c3p0 pool.
		DataSourceCache.putDataSource("conn_refused", new UnconfirmedDataSource("conn_refused", new UnlicensedDataSource("conn_refused")));
		// The config content does not matter here; toUnload works on the cached sources.
		handler(tmp.newFile(), "").toUnload();
		assertFalse(C3P0Registry.getPooledDataSources().contains(cpds));
		assertEquals(0, DataSourceHelper.dataSourceNames().length);
	}

	/** Job 4: connections by name, unknown name and contribution alias, with the isolation put for the source; no default gives 13102001. */
	@Test
	public void connectionsByNameDefaultAndAlias() throws Exception {
		// Checked before any "default" is put, so an unknown name has nothing to fall back on.
		assertEquals(ExceptionConstant.CANNOT_FOUND_DATASOURCE_13102001, code(() -> ConnectionHelper.getConnection("conn_none")));
		ComboPooledDataSource cpds = pool();
		DataSourceCache.putDataSource("default", cpds);
		// The isolation put for the source is applied to each connection taken from it.
		DataSourceCache.putTransactionIsolation("default", Connection.TRANSACTION_SERIALIZABLE);
		Connection conn = ConnectionHelper.getConnection("default");
		ResultSet rs = conn.createStatement().executeQuery("SELECT 1");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
		// The URL's useMysqlMetadata=true makes the MariaDB driver report "MySQL" as the product
		// name.
		assertEquals("MySQL", ((ConnectionWrapper) conn).getDatabaseProductName());
		conn.close();
		// An unregistered name falls back to the "default" source.
		conn = ConnectionHelper.getConnection("conn_unknown");
		assertEquals("default", ((ConnectionWrapper) conn).getDataSourceName());
		conn.close();
		DataSourceCache.putDataSource("conn_main", pool());
		// Maps contribution c1's alias "main" to the source conn_main.
		DataSourceReference.putReference("c1", "main", "conn_main");
		conn = ConnectionHelper.getContributionConnection("c1", "main");
		assertEquals("conn_main", ((ConnectionWrapper) conn).getDataSourceName());
		conn.close();
		// With c1 set as the current contribution, "main" resolves to the same pool object; reset
		// clears c1 so later code does not see it.
		DataContextManager.current().setContributionMetaData(new ContributionMetaData("c1"));
		assertSame(DataSourceCache.getDataSource("conn_main"), DataSourceHelper.getContributionDataSource("main"));
		DataContextManager.current().reset();
	}
}
