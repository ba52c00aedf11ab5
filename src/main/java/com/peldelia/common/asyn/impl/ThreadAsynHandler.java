package com.peldelia.common.asyn.impl;

import com.allavan.common.asyn.IAsynHandler;
import com.allavan.system.method.IPortableResult;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Asynchronous handler implement by thread model.<br>
 * 
 * 
 */
public class ThreadAsynHandler implements IAsynHandler {

	private Future<?> future;
	private IPortableResult<?> result;

	/**
	 * Set the Future.<br>
	 * 
	 * @param future
	 *            The Future.
	 */
	public void setFuture(Future<?> future) {
		this.future = future;
	}

	/**
	 * Set the invoked result.<br>
	 * 
	 * @param result
	 *            The result.
	 */
	public void setResult(IPortableResult<?> result) {
		this.result = result;
	}

	/**
	 * Overrides the <code>getObject</code> method.
	 * 
	 * @see com.allavan.common.asyn.IAsynHandler#getObject()
	 */
	public Object getObject() throws Exception {
		// Waits for the task, then returns the stored result. If the task failed before setting a
		// result, this returns null rather than throwing.
		this.future.get();
		// The result is set inside the task before it finishes, so it is visible once get returns.
		return result;
	}

	/**
	 * Overrides the <code>getObject</code> method.
	 * 
	 * @see com.allavan.common.asyn.IAsynHandler#getObject(long)
	 */
	public Object getObject(long timeout) throws TimeoutException, Exception {
		// The timeout is in milliseconds. If it elapses, get throws TimeoutException and no result
		// is returned.
		this.future.get(timeout, TimeUnit.MILLISECONDS);
		return result;
	}

	/**
	 * Overrides the <code>isCompleted</code> method.
	 * 
	 * @see com.allavan.common.asyn.IAsynHandler#isCompleted()
	 */
	public boolean isCompleted() {
		// Reports true after normal completion, failure or cancellation alike.
		return this.future.isDone();
	}

	/**
	 * Overrides the <code>cancel</code> method.
	 * 
	 * @see com.allavan.common.asyn.IAsynHandler#cancel()
	 */
	public void cancel() {
		// Passing true interrupts a running task. If that happens, the callback may still run in
		// the task's finally block.
		this.future.cancel(true);
	}

}
