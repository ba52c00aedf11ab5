/*
 * Stand-in for the EJB container of an application server hosting message-driven beans (MDBs).
 * It deploys a bean class on a JMS queue found through JNDI and delivers each queued message to
 * onMessage of a fresh bean instance, one at a time, as the container does for an MDB whose
 * activation config names that queue. Used with an in-process broker (ActiveMQ) in place of the
 * application server's JMS provider.
 */
package standin.ejb;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MessageDrivenContainer {

	private final Class<? extends MessageListener> beanClass;

	private Connection connection;

	public MessageDrivenContainer(Class<? extends MessageListener> beanClass) {
		this.beanClass = beanClass;
	}

	/**
	 * Starts delivering the messages of the queue bound at destinationJndiName, connecting through
	 * the factory bound at connectionFactoryJndiName (default JNDI context).
	 */
	public void deploy(String connectionFactoryJndiName, String destinationJndiName) throws NamingException, JMSException {
		InitialContext context = new InitialContext();
		ConnectionFactory factory;
		Destination destination;
		try {
			factory = (ConnectionFactory) context.lookup(connectionFactoryJndiName);
			destination = (Destination) context.lookup(destinationJndiName);
		} finally {
			context.close();
		}
		connection = factory.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(destination);
		consumer.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				MessageListener bean;
				try {
					// Plain constructor only, with no injection and no @PostConstruct, both of
					// which an EJB container runs before delivery.
					bean = beanClass.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new IllegalStateException("Cannot create bean " + beanClass.getName(), e);
				}
				bean.onMessage(message);
			}
		});
		connection.start();
	}

	/**
	 * Stops delivery and closes the connection.
	 */
	public void undeploy() throws JMSException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
