package com.peldelia.common.asyn.impl;

import com.allavan.common.asyn.IAsynCallback;
import com.allavan.common.asyn.IAsynHandler;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.method.IPortableInput;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.asyn.impl.jms.JmsAsynHelper;
import com.peldelia.common.asyn.impl.jms.UUIDHexGenerator;
import com.peldelia.ext.access.ejb.mdb.MDBAsynCallbackBean;
import com.peldelia.ext.access.ejb.mdb.TicketObject;

import java.util.Properties;

/**
 * Asynchronous invoker implemented by using JMS technology,Use the
 * MessageDrivenBean to execute the asynchronous callback operation.<br>
 * 
 * 
 */
public class JmsAsynInvoker implements IAsynInvoker {

	private final String invokeAppName;

	private final Properties invokeEnvironment;

	/**
	 * Constructor .
	 * 
	 * @param invokerOtherAppName
	 *            The name of invoked application.
	 * @param jndiEnvironment
	 *            The JNDI environment that will be used to locate the
	 *            application module.
	 */
	public JmsAsynInvoker(String invokerOtherAppName, Properties jndiEnvironment) {
		invokeAppName = invokerOtherAppName;
		invokeEnvironment = jndiEnvironment;
	}

	/**
	 * Overrides the <code>call</code> method.
	 * 
	 * @see com.peldelia.common.asyn.impl.IAsynInvoker#call(IPortableInput input,
	 *      IAsynCallback callback)
	 */
	public IAsynHandler call(IPortableInput input, IAsynCallback callback) {
		// The asynchronous callback chance
		IAsynCallback _callback = callback;
		// A null callback is swapped for the shared no-op callback, so the callback target placed
		// on the input is never null.
		if (_callback == null) {
			_callback = IAsynCallback.NullAsynCallback.INSTANCE;
		}
		// UUID
		TicketObject ticket = new TicketObject(new UUIDHexGenerator().generate());
		// Asynchronous callback handler
		JmsAsynHandler handler = new JmsAsynHandler(ticket);
		// Set the asynchronous callback handler to the MDBAsynCallbackBean, by the maped UUID.
		MDBAsynCallbackBean.init(ticket);
		// The callback travels with the input under "callback_target", and the input is what gets
		// sent.
		input.setProperty("callback_target", _callback);
		// Invoke the MDB
		JmsAsynHelper.sendRequest(StringUtil.isNull(invokeAppName) ? ApplicationContext.getInstance().getAppName() : invokeAppName, invokeEnvironment, ticket.getTicket(), input);

		// The handler returns as soon as the message is sent. Completion is tracked through the
		// ticket, not by this call.
		return handler;
	}

}
