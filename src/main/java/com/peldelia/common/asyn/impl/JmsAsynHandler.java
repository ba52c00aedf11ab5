package com.peldelia.common.asyn.impl;

import com.allavan.common.asyn.IAsynHandler;
import com.peldelia.ext.access.ejb.mdb.TicketObject;

import java.util.concurrent.TimeoutException;

/**
 * Asynchronous handler of a call sent through JMS: waits on the call's ticket until
 * MDBAsynCallbackBean has run it, and returns the invoked result (the IPortableResult, as
 * ThreadAsynHandler does).<br>
 * A call run by another application or JVM never completes the local ticket, so getObject()
 * waits forever there; use getObject(long).
 */
public class JmsAsynHandler implements IAsynHandler {

	/**
	 * The handler only reads the ticket; the code that runs the call completes it.
	 */
	private final TicketObject ticket;

	public JmsAsynHandler(TicketObject ticket) {
		this.ticket = ticket;
	}

	public Object getObject() throws Exception {
		return ticket.waitResult();
	}

	public Object getObject(long timeout) throws TimeoutException, Exception {
		// Bounded wait; the only way to stop waiting on a call run elsewhere.
		return ticket.waitResult(timeout);
	}

	public boolean isCompleted() {
		return ticket.isCompleted();
	}
}
