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
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.infra.connection.ConnectionWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Data source jobs 1-4: configured sources meet the licence gate; connections come from pools the test builds. */
public class DataSourceJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/backend?useMysqlMetadata=true";

	@BeforeClass
	public static void setUp() {
		System.setProperty("allavan.app.config", tmp.getRoot().getPath());
	}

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

	private static String c3p0Group(String name, String extra) {
		return "<group name=\"" + name + "\"><configValue key=\"C3p0-DriverClass\">org.mariadb.jdbc.Driver</configValue>"
				+ "<configValue key=\"C3p0-Url\">" + URL.replace("&", "&amp;") + "</configValue><configValue key=\"C3p0-UserName\">backend</configValue>"
				+ "<configValue key=\"C3p0-Password\">backend</configValue>" + extra + "</group>";
	}

	private static DataSourceConfigHandler handler(String groups) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<configuration><module name=\"DataSource\">" + groups + "</module></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		return new DataSourceConfigHandler(new String[] { f.getPath() });
	}

	private static String code(Runnable r) {
		try {
			r.run();
		} catch (EOSRuntimeException e) {
			return e.getCode();
		}
		return null;
	}

	/** Job 1 and the gate: the configured pool is opened, refused and destroyed; the refusal reaches callers with 13102002; bad groups become exception sources. */
	@Test
	public void configuredSourcesMeetTheGate() throws Exception {
		int pools = C3P0Registry.getNumPooledDataSources();
		DataSourceConfigHandler h = handler(c3p0Group("conn_conf", "<configValue key=\"C3p0-MinPoolSize\">1</configValue>"
				+ "<configValue key=\"Transaction-Isolation\">ISOLATION_SERIALIZABLE</configValue>")
				+ c3p0Group("conn_bad", "<configValue key=\"C3p0-MaxPoolSize\">many</configValue>")
				+ "<group name=\"conn_jndi\"><configValue key=\"Jndi-Name\">jdbc/conn_missing</configValue></group>");
		h.doApply(h.doLoad());
		assertEquals("refused pool destroyed", pools, C3P0Registry.getNumPooledDataSources());
		assertEquals(ExceptionConstant.NO_L7E_13102002, code(() -> DataSourceCache.getDataSource("conn_conf")));
		assertEquals(ExceptionConstant.NO_L7E_13102002, code(() -> ConnectionHelper.getConnection("conn_conf")));
		assertEquals(-1, DataSourceCache.getTransactionIsolation("conn_conf"));
		try {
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
		DataSourceConfigHandler h = handler(c3p0Group("conn_pw", "")
				+ "<group name=\"conn_j\"><configValue key=\"Jndi-Name\">jdbc/x</configValue><configValue key=\"Database-Type\">MySql</configValue></group>");
		File f = new File(h.doLoad() == null ? null : tmp.getRoot(), "");
		DataSourceConfigModel model = h.doLoad();
		assertEquals("backend", ((C3p0DataSourceItem) model.getItem("conn_pw")).getC3p0Password());
		assertEquals("MySql", model.getItem("conn_j").getDatabaseType());
		File[] files = tmp.getRoot().listFiles();
		String text = null;
		for (File x : files)
			if (new String(Files.readAllBytes(x.toPath()), StandardCharsets.UTF_8).contains("conn_pw"))
				text = new String(Files.readAllBytes(x.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("{3DES}") && !text.contains(">backend</configValue><configValue key=\"C3p0-PoolSize"));
		assertFalse(text.contains("C3p0-Password\">backend<"));
	}
}
