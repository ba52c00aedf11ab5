/*
 * Runs a portable call on a shared fixed thread pool and returns a ThreadAsynHandler the caller
 * can wait on. call serializes the arguments on the calling thread and submits a task that
 * restores them, installs the data context carried in the input, invokes the caller, then passes
 * the value and any error to the callback and resets the data context. The handler gets the result
 * from the worker before the future completes, so waiting on the future makes the result visible.
 */
package com.peldelia.common.asyn.impl;

import com.allavan.common.asyn.IAsynCallback;
import com.allavan.common.asyn.IAsynHandler;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.method.IPortableCaller;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;
import com.peldelia.ext.common.config.EnvironmentConfigHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Asynchronous invoker implemented by using thread technology, running the call and the callback in a thread pool.<br>
 * 
 * 
 */
public class ThreadAsynInvoker implements IAsynInvoker {
	private static Logger log = TraceLoggerFactory.getLogger(ThreadAsynInvoker.class);
	private final IPortableCaller _caller;

	/**
	 * One pool serves every instance; a configured count of 0 becomes 10, and a negative count
	 * makes newFixedThreadPool throw, failing class initialisation.
	 */
	private static ExecutorService executor = null;
	static {
		int count = EnvironmentConfigHelper.getThreadPoolCount();
		if (count == 0)
			count = 10;
		executor = Executors.newFixedThreadPool(count);
	}
	
	/**
	 * Constructor .
	 * 
	 * @param caller
	 *            {@link IPortableCaller} instance.
	 */
	public ThreadAsynInvoker(IPortableCaller caller) {
		_caller = caller;
	}

	/**
	 * A non-serializable argument makes this log and throw a RuntimeException on the calling
	 * thread, before anything is submitted; close failures are ignored.
	 */
	private static byte[] object2Byte(Object o) {
		ByteArrayOutputStream out = null;
		ObjectOutputStream oStream = null;
		try {
			out = new ByteArrayOutputStream();
			oStream = new ObjectOutputStream(out);
			oStream.writeObject(o);
			oStream.flush();
			return out.toByteArray();
		} catch (Throwable e) {
		    log.error("thread asyn invoke occur error!", e);
			throw new RuntimeException(e);
		} finally {
			try {
				if (oStream != null) {
					oStream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Overrides the <code>call</code> method.
	 * 
	 * @see com.peldelia.common.asyn.impl.IAsynInvoker#call(IPortableInput input,
	 *      IAsynCallback callback)
	 */
	public IAsynHandler call(final IPortableInput input, final IAsynCallback callback) {
		
		final IAsynCallback _callback = callback != null ? callback : IAsynCallback.NullAsynCallback.INSTANCE;

		final ThreadAsynHandler handler = new ThreadAsynHandler();

		Object[] args = input.getArguments();
		if (args == null) {
			args = new Object[0];
		}
		// Arguments are copied by serialization so the worker thread gets its own instances
		final byte[] argsBuffer = object2Byte(args);
		// From here until the worker restores its deserialized copy, the input holds no arguments.
		input.setArguments(null);

		Future<?> future = executor.submit(new Runnable() {
			public void run() {
				IPortableResult<?> result = null;
				Throwable e = null;
				Object value = null;
				ByteArrayInputStream in = null;
				ObjectInputStream iStream = null;
				try {
					// Pool threads are reused, so the data context is set per task and cleared by
					// the reset at the end of finally.
					DataContextManager.current().setMUODataContext((IMUODataContext)input.getProperty("MUO_DATA_CONTEXT"));
					in = new ByteArrayInputStream(argsBuffer);
					iStream = new ObjectInputStream(in);
					input.setArguments((Object[]) iStream.readObject());
					result = _caller.call(input);
				} catch (Throwable t) {
					e = t;
				    log.warn("Thread asyn call occur error!", t);
                    // The finally block still runs, so the callback receives a null value and this
                    // throwable.
                    return;
				} finally {
					try {
						if (iStream != null) {
							iStream.close();
						}
					} catch (IOException ei) {
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ei) {
					}
					// With a null result the handler's result stays null; otherwise the result's
					// own exception replaces e.
					handler.setResult(result);
					if (result != null) {
						value = result.value();
						e = result.getException();
						if (e != null) {
							log.error("Error in ThreadAsynInvoker.call()", e);
						}
					}
					try {
						// Callback failures are logged, not rethrown, so the reset below still
						// runs.
						_callback.doCallBack(value, e);
					} catch (Throwable ignore) {
                        log.warn("Thread asyn call back occur error!", ignore);
                    }
					// 重置dataContext
					DataContextManager.current().reset();
				}
			}
		});
		handler.setFuture(future);
		return handler;
	}

}
