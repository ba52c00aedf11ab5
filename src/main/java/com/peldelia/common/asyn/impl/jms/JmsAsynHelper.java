package com.peldelia.common.asyn.impl.jms;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.method.IPortableInput;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Sends asynchronous call requests to the asynchronous queue of an application, where
 * MDBAsynCallbackBean runs them.
 */
public class JmsAsynHelper {

	private static Logger log = TraceLoggerFactory.getLogger(JmsAsynHelper.class);

	/**
	 * JNDI name of the JMS connection factory.
	 */
	public static final String CONNECTION_FACTORY_JNDI_NAME = "ConnectionFactory";

	private JmsAsynHelper() {
	}

	/**
	 * JNDI name of the asynchronous call queue of an application.
	 */
	public static String getQueueJndiName(String appName) {
		// e.g. app "orders" gives "queue/orders/AsynQueue".
		return "queue/" + appName + "/AsynQueue";
	}

	/**
	 * Sends the input as an object message, its JMSCorrelationID the ticket, to the asynchronous
	 * queue of the application.
	 * 
	 * @param appName the invoked application.
	 * @param jndiEnvironment the JNDI environment, null for the default one.
	 * @param ticket the ticket of the call.
	 * @param input the invocation input.
	 */
	public static void sendRequest(String appName, Properties jndiEnvironment, String ticket, IPortableInput input) {
		Context context = null;
		Connection connection = null;
		try {
			// A null environment means the JVM's default JNDI settings.
			context = jndiEnvironment == null ? new InitialContext() : new InitialContext(jndiEnvironment);
			ConnectionFactory factory = (ConnectionFactory) context.lookup(CONNECTION_FACTORY_JNDI_NAME);
			Destination queue = (Destination) context.lookup(getQueueJndiName(appName));
			connection = factory.createConnection();
			// Non-transacted with auto acknowledge, so send delivers without a commit.
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(queue);
			// The input is serialized into the message, so its target, arguments and properties
			// must be serializable.
			ObjectMessage message = session.createObjectMessage(input);
			// The ticket goes in the correlation ID so the receiving side can match the call to
			// its ticket.
			message.setJMSCorrelationID(ticket);
			producer.send(message);
		} catch (Exception e) {
			log.error("Send asynchronous call request [" + ticket + "] to application [" + appName + "] failed.", e);
			// Any failure, including a lookup or cast, is logged and rethrown unchecked.
			throw new RuntimeException(e);
		} finally {
			// Closing the connection also closes its session and producer. Close failures are
			// ignored so they do not hide a send error.
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ignore) {
				}
			}
			if (context != null) {
				try {
					context.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
