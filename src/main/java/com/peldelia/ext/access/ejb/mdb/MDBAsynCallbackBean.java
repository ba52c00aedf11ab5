package com.peldelia.ext.access.ejb.mdb;

import com.allavan.common.asyn.IAsynCallback;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;
import com.peldelia.ext.system.method.LocalMethodCaller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Message-driven bean of the asynchronous call queue: runs each requested call with the caller's
 * user context, calls back the callback carried by the request and completes the caller's ticket.
 */
public class MDBAsynCallbackBean implements MessageListener {

	private static Logger log = TraceLoggerFactory.getLogger(MDBAsynCallbackBean.class);

	/**
	 * Tickets of the calls sent from this JVM and not completed yet, keyed by ticket id.
	 */
	private static final Map<String, TicketObject> tickets = new ConcurrentHashMap<String, TicketObject>();

	/**
	 * Registers the ticket of a call about to be sent.
	 */
	public static void init(TicketObject ticket) {
		// An id that is already registered is overwritten, so only the latest ticket under that id
		// gets completed here.
		tickets.put(ticket.getTicket(), ticket);
	}

	public void onMessage(Message message) {
		String ticketId = null;
		IAsynCallback callback = null;
		IPortableResult<?> result = null;
		Object value = null;
		Throwable e = null;
		try {
			ticketId = message.getJMSCorrelationID();
			IPortableInput input = (IPortableInput) ((ObjectMessage) message).getObject();
			callback = (IAsynCallback) input.getProperty("callback_target");
			DataContextManager.current().setMUODataContext((IMUODataContext) input.getProperty("MUO_DATA_CONTEXT"));
			result = LocalMethodCaller.getInstance().call(input);
		} catch (Throwable t) {
			e = t;
			log.warn("Jms asyn call occur error!", t);
		} finally {
			// result is assigned last in the try block, so a non-null result means nothing was
			// caught; the error then comes from the result itself.
			if (result != null) {
				value = result.value();
				e = result.getException();
				if (e != null) {
					log.error("Error in MDBAsynCallbackBean.onMessage()", e);
				}
			}
			if (callback != null) {
				try {
					callback.doCallBack(value, e);
				} catch (Throwable ignore) {
					log.warn("Jms asyn call back occur error!", ignore);
				}
			}
			// A call sent from another JVM has no ticket here.
			TicketObject ticket = ticketId == null ? null : tickets.remove(ticketId);
			if (ticket != null) {
				ticket.complete(result);
			}
			// Runs in finally, so the user context set for this message never stays on the
			// listener thread for the next message.
			DataContextManager.current().reset();
		}
	}
}
