package com.peldelia.ext.access.ejb.mdb;

import com.allavan.system.method.IPortableResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The ticket of one asynchronous JMS call: its id, and the result once the message-driven bean
 * has run the call.
 */
public class TicketObject {

	private final String ticket;

	/**
	 * A count of one: the first complete opens it for good, and a later complete only overwrites
	 * the result.
	 */
	private final CountDownLatch done = new CountDownLatch(1);

	/**
	 * Written before the latch opens, so a waiter released by the latch sees this result.
	 */
	private volatile IPortableResult<?> result;

	public TicketObject(String ticket) {
		this.ticket = ticket;
	}

	public String getTicket() {
		return ticket;
	}

	/**
	 * Stores the result (null when the call failed before giving one) and wakes the waiters.
	 */
	void complete(IPortableResult<?> result) {
		this.result = result;
		done.countDown();
	}

	public boolean isCompleted() {
		return done.getCount() == 0;
	}

	/**
	 * Waits until the call is completed.
	 */
	public IPortableResult<?> waitResult() throws InterruptedException {
		done.await();
		return result;
	}

	/**
	 * Waits at most the given milliseconds for the call to complete.
	 */
	public IPortableResult<?> waitResult(long timeout) throws InterruptedException, TimeoutException {
		// A timeout of 0 or less does not wait: it throws unless the call is already completed.
		if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
			throw new TimeoutException("Asynchronous call [" + ticket + "] not completed in " + timeout + " ms.");
		}
		return result;
	}
}
