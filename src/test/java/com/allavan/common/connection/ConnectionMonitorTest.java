/*
 * Checks connection monitoring against a running database pool. A log4j file routes the SQL logger
 * to a temporary file, and a connection config turns on tracking of unclosed connections,
 * statements and result sets plus SQL count and time logging. The Sql statistic type is then
 * opened. Two wrapped connections come from one named data source, and the per-name caches in
 * CacheUtil should grow when a statement or result set opens and shrink when it closes. The peak
 * count should record both connections, and the query should show up in the frequency and
 * execution tables, the log file and the statistic run counts.
 */
package com.allavan.common.connection;

import static org.junit.Assert.*;

import com.allavan.common.connection.mbean.ConnectionConfigHandler;
import com.allavan.common.statistic.StatisticManager;
import com.allavan.common.statistic.StatisticMessage;
import com.allavan.common.statistic.StatisticTypeManager;
import com.allavan.common.statistic.StatisticTypeModel;
import com.allavan.infra.connection.ConnectionFactory;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.peldelia.common.connection.impl.CacheUtil;
import com.peldelia.common.connection.impl.SynchronizationManagers;
import com.peldelia.common.logging.impl.LoggerRegister;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 5: connections, statements and result sets are tracked, SQL is counted, timed, logged and reaches the statistics. */
public class ConnectionMonitorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void monitorsConnectionsAndSql() throws Exception {
		File log = new File(tmp.getRoot(), "sys.log");
		File log4j = tmp.newFile("log4j-sys.xml");
		Files.write(log4j.toPath(), ("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
				+ "<appender name=\"F\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + log.getPath()
				+ "\"/><layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%m%n\"/></layout></appender>"
				+ "<logger name=\"log.sys.sql\"><level value=\"INFO\"/><appender-ref ref=\"F\"/></logger></log4j:configuration>")
				.getBytes(StandardCharsets.UTF_8));
		// The pattern %m%n writes only the message text to sys.log, which is read back at the end
		// to find the query.
		LoggerRegister.registerAppSysConfiguration(log4j.getPath());
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<configuration><module name=\"Connection\"><group name=\"Monitor\">"
				+ "<configValue key=\"UnclosedConn\">true</configValue><configValue key=\"UnclosedStatement\">true</configValue>"
				+ "<configValue key=\"UnclosedResultSet\">true</configValue><configValue key=\"IsLogSqlExcTimes\">true</configValue>"
				+ "<configValue key=\"IsLogSqlTime\">true</configValue><configValue key=\"LogSqlWhenTimeout\">0</configValue>"
				+ "</group></module></configuration>").getBytes(StandardCharsets.UTF_8));
		ConnectionConfigHandler h = new ConnectionConfigHandler(new String[] { f.getPath() });
		// doApply pushes the loaded Monitor switches into effect before any connection is made.
		h.doApply(h.doLoad());
		// SQL statistics opened after the connection configuration is loaded
		Map<String, StatisticTypeModel> types = new HashMap<String, StatisticTypeModel>();
		// The type must be initialised before open("Sql") accepts the name; 10 is the queue length
		// for its tables.
		types.put("Sql", new StatisticTypeModel("Sql", "Sql", "open", 10));
		StatisticTypeManager.getInstance().initTypes(types);
		StatisticManager.open("Sql");

		// A data source name with no connections yet reports a peak of 0.
		assertEquals(0, CacheUtil.getMaxConnectCount("conn_none"));
		ComboPooledDataSource cpds = new ComboPooledDataSource();
		cpds.setDriverClass("org.mariadb.jdbc.Driver");
		cpds.setJdbcUrl("jdbc:mariadb://127.0.0.1:3306/backend?useMysqlMetadata=true");
		cpds.setUser("backend");
		cpds.setPassword("backend");
		// "conn_mon" is the key for every CacheUtil lookup below.
		DataSourceWrapper ds = new DataSourceWrapper("conn_mon", cpds);
		Connection c1 = ConnectionFactory.createConnection(ds, SynchronizationManagers.getSynchronizationManager());
		Connection c2 = ConnectionFactory.createConnection(ds, SynchronizationManagers.getSynchronizationManager());
		Statement st = c1.createStatement();
		ResultSet rs = st.executeQuery("SELECT 1");
		assertEquals(1, CacheUtil.getStatementCache("conn_mon").size());
		assertEquals(1, CacheUtil.getResultSetCache("conn_mon").size());
		rs.close();
		st.close();
		assertEquals(0, CacheUtil.getResultSetCache("conn_mon").size());
		assertEquals(0, CacheUtil.getStatementCache("conn_mon").size());
		c2.close();
		// Closing c2 leaves only c1 in the connection cache, while the peak stays at 2 because
		// both were open at once.
		assertEquals(1, CacheUtil.getConnectionCache("conn_mon").size());
		assertEquals(2, CacheUtil.getMaxConnectCount("conn_mon"));
		c1.close();
		// Frequency and execution are keyed by data source name and SQL text; a single run gives a
		// count of 1.
		assertEquals(1, CacheUtil.getFrequency("conn_mon", "SELECT 1").getCount());
		assertNotNull(CacheUtil.getExecution("conn_mon", "SELECT 1"));
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("[Q][Run][SELECT 1]"));
		// The statistic tables are filled by a collector thread, so the test waits before reading
		// the run counts.
		Thread.sleep(400);
		boolean listed = false;
		// Run count names join the data source name and the SQL with a colon, e.g.
		// "conn_mon:SELECT 1".
		for (StatisticMessage m : StatisticManager.getRunCount("Sql"))
			listed |= "conn_mon:SELECT 1".equals(m.getName());
		assertTrue(listed);
		cpds.close();
	}
}
