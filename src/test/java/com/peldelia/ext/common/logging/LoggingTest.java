/*
 * Checks the startup listener's log setup against a temporary config folder. setUp writes two
 * log4j files there and points the allavan.app.config property at the folder. The tests then read
 * back sys.log, where the 'server.start.up' and 'log.sys' loggers write bare messages. Tests run
 * in name order and share the listener, its event and the growing log file. l1 must start the
 * listener before l2 logs, and l5's count of two lines holds only if l1 and l2 each add exactly
 * one line and l3 and l4 add none.
 */
package com.peldelia.ext.common.logging;

import static org.junit.Assert.*;

import com.allavan.common.logging.mbean.AppLoggingConfigHandler;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.MUODataContext;
import com.allavan.data.datacontext.UserObject;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.RuntimeEvent;
import com.allavan.runtime.resource.ContributionMetaData;
import com.peldelia.ext.common.logging.startup.AppLoggingStartupRuntimeListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** L1-L4: log configuration at start/stop, system log lines, engine loggers, context printing switch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoggingTest {

	static File dir, sysLog;
	/**
	 * One listener serves the whole class: l1 starts it and l5 stops the same instance with the
	 * same event.
	 */
	static AppLoggingStartupRuntimeListener listener = new AppLoggingStartupRuntimeListener();
	static RuntimeEvent event;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("logging").toFile();
		sysLog = new File(dir, "sys.log");
		// The layout is %m%n, so log4j adds nothing to a line; the bracketed time and columns the
		// tests match are part of the message text itself.
		String appender = "<appender name='F' class='org.apache.log4j.FileAppender'><param name='File' value='"
				+ sysLog.getAbsolutePath() + "'/><layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%m%n'/></layout></appender>";
		write("log4j-sys.xml", appender + "<logger name='server.start.up'><level value='INFO'/><appender-ref ref='F'/></logger>"
				+ "<logger name='log.sys'><level value='INFO'/><appender-ref ref='F'/></logger>");
		// The engine configuration defines no appender and turns the root level off; l3 checks
		// engine logger names, not engine output.
		write("log4j-engine.xml", "<root><level value='OFF'/></root>");
		// This is set in setUp, so it is in place before l1 starts the listener, which reads both
		// log4j files from this folder.
		System.setProperty("allavan.app.config", dir.getAbsolutePath());
		event = new RuntimeEvent(ApplicationContext.getInstance());
	}

	static void write(String name, String body) throws Exception {
		Files.write(new File(dir, name).toPath(), ("<?xml version='1.0'?><!DOCTYPE log4j:configuration SYSTEM 'log4j.dtd'><log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
				+ body + "</log4j:configuration>").getBytes(StandardCharsets.UTF_8));
	}

	static String[] lines() throws Exception {
		// String.split drops trailing empty strings, so a file holding "x\n" gives one element,
		// not two. A missing sys.log makes readAllBytes throw.
		return new String(Files.readAllBytes(sysLog.toPath()), StandardCharsets.UTF_8).split("\n");
	}

	@Test
	public void l1StartWritesStartUpLine() throws Exception {
		listener.start(event);
		String[] lines = lines();
		assertEquals(1, lines.length);
		// The line is a bracketed time with milliseconds, such as [2020-01-02 03:04:05.678],
		// followed by [Server start up!].
		assertTrue(lines[0], lines[0].matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]\\[Server start up!\\]"));
	}

	@Test
	public void l2SysLoggerLineHasContextAndUserColumns() throws Exception {
		UserObject user = new UserObject();
		user.setUserId("u1");
		user.setUserName("alice");
		user.setUserRemoteIP("127.0.0.1");
		DataContextManager.current().setMUODataContext(new MUODataContext(user));
		DataContextManager.current().getContextStack().push(() -> "ctxA");
		LoggerFactory.getSQLSysLogger().perform("select 1", "12", "ok");
		String[] lines = lines();
		String uid = DataContextManager.current().getContextStack().getUniqueID();
		// The columns, in order, are: time, the context stack's unique id, Q, Run, the SQL, the
		// second argument, the pushed context, user name, IP, user id, two numbers ending in K,
		// and the third argument.
		assertTrue(lines[1], lines[1].matches("\\[[^\\]]+\\]\\[" + uid + "\\]\\[Q\\]\\[Run\\]\\[select 1\\]\\[12\\]\\[ctxA\\]"
				+ "\\[alice\\]\\[127\\.0\\.0\\.1\\]\\[u1\\]\\[\\d+K\\]\\[\\d+K\\]\\[ok\\]"));
		// Clears the user and the pushed context, so l3's first assertion sees a context with
		// neither.
		DataContextManager.current().reset();
	}

	@Test
	public void l3EngineLoggerFollowsContext() {
		assertEquals("engine_trace._sql", LoggerFactory.getCurrentEngineLogger("_sql").getLoggerName());
		DataContextManager.current().setContributionMetaData(new ContributionMetaData("c1"));
		DataContextManager.current().getContextStack().push(() -> "ctxA");
		// With contribution c1 and context ctxA set, the base name engine_trace._sql gains
		// ".c1.ctxA".
		assertEquals("engine_trace._sql.c1.ctxA", LoggerFactory.getSqlCurrentEngineLogger().getLoggerName());
		DataContextManager.current().reset();
	}

	@Test
	public void l4PrintContextSwitch() {
		Configuration config = Configuration.initConfiguration(new ByteArrayInputStream(("<configuration><module name='Logging'>"
				+ "<group name='IsPrintContext'><configValue key='SysLogger'>true</configValue></group></module></configuration>").getBytes()));
		AppLoggingConfigHandler handler = new AppLoggingConfigHandler(new Configuration[] { config });
		// The loaded result of doLoad goes straight into start, which applies the IsPrintContext
		// group.
		handler.start(handler.doLoad());
		assertTrue(LoggerContext.isSysLoggerContextEnabled());
		// Only the SysLogger key is set to true, so the engine switch keeps its off state.
		assertFalse(LoggerContext.isEngineLoggerContextEnabled());
		handler.stop(null);
		assertFalse(LoggerContext.isSysLoggerContextEnabled());
	}

	@Test
	public void l5StopUnregistersLogConfig() throws Exception {
		listener.stop(event);
		LoggerFactory.getSQLSysLogger().perform("select 2", "1");
		// The count stays at two, one line each from l1 and l2, because nothing is written after
		// stop.
		assertEquals(2, lines().length);
	}
}
