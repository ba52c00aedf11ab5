/*
 * Tests that a method called through either asynchronous template returns its result, calls back
 * the callback, sees the caller's user context and passes thrown exceptions on. The two templates
 * are the thread pool and the JMS queue read by the message-driven bean. setUp installs a user
 * data context, starts an in-VM broker, binds its connection factory and queue in a JNDI context,
 * and deploys the bean container on those names. tearDown undeploys the container and then stops
 * the broker. Every test goes through call, which resets the callback's static fields, runs one
 * method on a fresh Calc and asserts the handler completed.
 */
package com.peldelia.common.asyn.impl;

import static org.junit.Assert.*;

import com.allavan.common.asyn.AsynMethodTemplate;
import com.allavan.common.asyn.AsynMethodTemplateFactory;
import com.allavan.common.asyn.IAsynCallback;
import com.allavan.common.asyn.IAsynHandler;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.MUODataContext;
import com.allavan.data.datacontext.UserObject;
import com.allavan.system.method.IPortableResult;
import com.peldelia.common.asyn.impl.jms.JmsAsynHelper;
import com.peldelia.ext.access.ejb.mdb.MDBAsynCallbackBean;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import standin.ejb.MessageDrivenContainer;

/** A1 (thread pool) and A2 (JMS + message-driven bean on the stand-ins); thrown exceptions reach handler and callback. */
public class AsynTest {

	/**
	 * Serializable so it can travel in a JMS object message; its package is one of the trusted
	 * packages set on the connection factory.
	 */
	public static class Calc implements Serializable {
		public int add(int a, int b) {
			return a + b;
		}

		public String whoAmI() {
			// Reads the user name from the data context of whatever thread runs it, so it returns
			// the name set in setUp only when the template carries the caller's context to that
			// thread.
			return DataContextManager.current().getMUODataContext().getUserObject().getUserName();
		}

		public void fail() {
			// Lets the tests check that the exception reaches both the returned result and the
			// callback, with its message intact.
			throw new IllegalStateException("boom");
		}
	}

	/** Records what it is called back with (the JMS side calls back a copy, hence static). */
	public static class Cb implements IAsynCallback {
		/**
		 * Static and volatile because the callback runs on another thread, or as another instance,
		 * and the test thread reads the fields afterwards.
		 */
		static volatile Object value;
		static volatile Throwable error;
		static volatile String thread;

		public void doCallBack(Object result, Throwable throwable) {
			value = result;
			error = throwable;
			// Recorded so the thread-pool test can check that the call did not run on the test's
			// own thread.
			thread = Thread.currentThread().getName();
		}
	}

	static BrokerService broker;
	static MessageDrivenContainer container;

	@BeforeClass
	public static void setUp() throws Exception {
		UserObject user = new UserObject();
		user.setUserName("alice");
		// Set before the templates are used, since whoAmI expects this user to be carried into the
		// asynchronous call.
		DataContextManager.current().setMUODataContext(new MUODataContext(user));

		broker = new BrokerService();
		broker.setBrokerName("asyn");
		// Not persistent and without JMX, so the broker lives only in memory for this test class.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// With create=false this URL connects to the broker named above instead of starting a new
		// embedded one, so broker.start() must run first.
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://asyn?create=false");
		// ActiveMQ deserializes object message bodies only from the listed packages, which cover
		// Calc, the results and the JDK types they carry.
		factory.setTrustedPackages(Arrays.asList("com.allavan", "com.peldelia", "java.lang", "java.util"));
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		jndi.bind(JmsAsynHelper.CONNECTION_FACTORY_JNDI_NAME, factory);
		jndi.bind(JmsAsynHelper.getQueueJndiName("default"), new ActiveMQQueue("default.AsynQueue"));
		container = new MessageDrivenContainer(MDBAsynCallbackBean.class);
		// Deploys on the JNDI names bound just above, so the binds must come first.
		container.deploy(JmsAsynHelper.CONNECTION_FACTORY_JNDI_NAME, JmsAsynHelper.getQueueJndiName("default"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Undeploys first so the bean's consumer closes while the broker is still running.
		container.undeploy();
		broker.stop();
	}

	static IPortableResult<?> call(AsynMethodTemplate template, String method, Object[] args) throws Exception {
		// Clears both fields so that a value or error from an earlier call cannot satisfy the
		// assertions.
		Cb.value = Cb.error = null;
		IAsynHandler handler = template.callMethod(new Calc(), method, args, new Cb());
		// getObject is given 5000; the returned object is cast to IPortableResult, which holds the
		// value or the exception.
		IPortableResult<?> result = (IPortableResult<?>) handler.getObject(5000);
		assertTrue(handler.isCompleted());
		return result;
	}

	@Test
	public void a1ThreadPoolCallCarriesUserContext() throws Exception {
		AsynMethodTemplate template = AsynMethodTemplateFactory.createThreadAsynMethodTemplate();
		assertEquals(3, call(template, "add", new Object[] { 1, 2 }).value());
		// The callback is expected to have run by the time getObject returns.
		assertEquals(3, Cb.value);
		assertNull(Cb.error);
		assertNotEquals(Thread.currentThread().getName(), Cb.thread);
		// A null argument array is used for the no-argument method.
		assertEquals("alice", call(template, "whoAmI", null).value());
	}

	@Test
	public void a2JmsCallRunsInMessageDrivenBean() throws Exception {
		AsynMethodTemplate template = AsynMethodTemplateFactory.createJmsAsynMethodTemplate();
		assertEquals(3, call(template, "add", new Object[] { 1, 2 }).value());
		assertEquals(3, Cb.value);
		assertNull(Cb.error);
		assertEquals("alice", call(template, "whoAmI", null).value());
	}

	@Test
	public void thrownExceptionReachesCallerAndCallback() throws Exception {
		AsynMethodTemplate[] templates = { AsynMethodTemplateFactory.createThreadAsynMethodTemplate(),
				AsynMethodTemplateFactory.createJmsAsynMethodTemplate() };
		for (AsynMethodTemplate template : templates) {
			// Run once for each template; the result must carry the IllegalStateException and the
			// callback must receive an error with the message "boom".
			IPortableResult<?> result = call(template, "fail", null);
			assertTrue(result.getException() instanceof IllegalStateException);
			assertEquals("boom", Cb.error.getMessage());
		}
	}
}
