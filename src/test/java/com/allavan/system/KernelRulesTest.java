/*
 * Collects rules of the kernel layer. The logger wrapper formats messages only when parameters are
 * given, and log repositories are separate from each other and from the default log4j hierarchy.
 * Exception messages carry their code in brackets, and MethodTemplate calls methods by name and
 * rethrows the target's own exception. ObjectNameFactory finds an MBean registered with a
 * contribution from a name built without one.
 */
package com.allavan.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.allavan.system.exception.EOSException;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.LogRepository;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.ObjectNameFactory;
import com.allavan.system.method.MethodTemplate;
import com.peldelia.ext.system.method.LocalMethodCaller;

public class KernelRulesTest {

	@Test
	public void loggerFormatsOnlyWithParameters() {
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		// The appender sits on the log4j logger of this class, so it captures what the wrapper
		// from LogFactory writes under the same name.
		org.apache.log4j.Logger.getLogger(KernelRulesTest.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		Logger log = LogFactory.getLogger(KernelRulesTest.class);
		Exception ex = new IllegalStateException("boom");
		// {0} with 1 renders "[p=1]"; the exception becomes the event's throwable at WARN.
		log.warn("[p={0}]", new Object[] { 1 }, ex);
		// With no parameters the text is passed as is, so the quotes, which MessageFormat would
		// treat as quoting, stay in the message.
		log.info("name 'default'");
		log.error("[a={0},b={1}]", new String[] { "x", "y" });
		assertEquals("[p=1]", events.get(0).getRenderedMessage());
		assertSame(ex, events.get(0).getThrowableInformation().getThrowable());
		assertEquals(Level.WARN, events.get(0).getLevel());
		assertEquals("name 'default'", events.get(1).getRenderedMessage());
		assertEquals("[a=x,b=y]", events.get(2).getRenderedMessage());
	}

	@Test
	public void logRepositoriesAreSeparate() throws Exception {
		File props = File.createTempFile("kernel-log", ".properties");
		props.deleteOnExit();
		Files.write(props.toPath(), "log4j.rootLogger=OFF\n".getBytes());
		LogRepository off = LogRepository.create(props.getAbsolutePath());
		// A null path builds a repository with no file, which reports DEBUG enabled. The default
		// log4j hierarchy is untouched by the OFF file.
		LogRepository other = LogRepository.create((String) null);
		assertFalse(off.getLogger("a").isLevelEnabled(Level.ERROR));
		assertTrue(other.getLogger("a").isLevelEnabled(Level.DEBUG));
		assertTrue(org.apache.log4j.Logger.getLogger("a").isEnabledFor(Level.ERROR));
	}

	@Test
	public void exceptionMessagesCarryTheCode() {
		EOSRuntimeException e = new EOSRuntimeException("13102002", "no licence");
		assertEquals("13102002", e.getCode());
		assertEquals("[13102002] no licence", e.getMessage());
		// A String array is joined with ", " after the code; with no message the text is only the
		// bracketed code.
		assertEquals("[13100090] CacheMode: x, y", new EOSRuntimeException("13100090", new String[] { "CacheMode: x", "y" }).getMessage());
		assertEquals("[12101002]", new EOSRuntimeException("12101002").getMessage());
		// A cause is rendered by its toString after the code.
		assertEquals("[1] java.io.IOException: io", new EOSRuntimeException("1", new java.io.IOException("io")).getMessage());
		assertEquals("[13109001] a", new EOSException("13109001", new Object[] { "a" }).getMessage());
	}

	@Test
	public void methodTemplateCallsByNameAndRethrows() throws Throwable {
		MethodTemplate template = new MethodTemplate(LocalMethodCaller.getInstance());
		// Boxed Integer arguments must still find the static max(int, int), which returns 2.
		assertEquals(2, template.callMethod("java.lang.Math", "max", new Object[] { 1, 2 }));
		// The explicit Class array selects substring(int, int), and "abc" from 1 to 2 gives "b".
		assertEquals("b", template.callMethod((Object) "abc", "substring", new Class[] { int.class, int.class }, new Object[] { 1, 2 }));
		try {
			// The NumberFormatException from parseInt comes out unwrapped, not inside an
			// InvocationTargetException.
			template.callMethod("java.lang.Integer", "parseInt", new Object[] { "x" });
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void shortObjectNameFindsRegistrationWithContribution() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName registered = ObjectNameFactory.buildObjectName("management", "kernelApp", "contrib1", "ClusterNotifierMBean");
		// A minimal standard MBean is registered in the platform server under a name that includes
		// the contribution contrib1.
		mbs.registerMBean(new StandardMBean((Runnable) () -> { }, Runnable.class), registered);
		try {
			ObjectName template = ObjectNameFactory.buildObjectName("management", "kernelApp", "ClusterNotifierMBean");
			// The name built without a contribution still finds the registered one, while a
			// different app name finds nothing.
			assertEquals(registered, ObjectNameFactory.findObjectName(mbs, template));
			assertNull(ObjectNameFactory.findObjectName(mbs, ObjectNameFactory.buildObjectName("management", "otherApp", "ClusterNotifierMBean")));
			// The boolean form with a null app matches any app, which here yields the single
			// registration.
			ObjectName anyApp = ObjectNameFactory.buildObjectName("management", null, "ClusterNotifierMBean", true);
			assertArrayEquals(new ObjectName[] { registered }, ObjectNameFactory.findObjectNames(mbs, anyApp));
		} finally {
			// Unregistered in finally because the platform server is shared by the whole JVM.
			mbs.unregisterMBean(registered);
		}
	}
}
