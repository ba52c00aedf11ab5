package com.allavan.internal.system.domain;

import com.allavan.system.ServerContext;
import com.allavan.system.server.mbean.ServerModel;

/**
 * The domain as this server sees it.
 */
public class DomainManager {

	private static final DomainManager instance = new DomainManager();

	private DomainManager() {
	}

	public static DomainManager getInstance() {
		return instance;
	}

	/**
	 * This server, built from {@link ServerContext}: running, not the admin server, in no group,
	 * of the application server type of the context.
	 */
	public ServerModel getCurrentServer() {
		ServerContext context = ServerContext.getInstance();
		// A new model on each call, so it reflects any ServerContext.reload done since; the port
		// given is the admin port this server opens its JMX connector on.
		return new ServerModel(context.getServerName(), context.getLocalIP(), context.getAdminPort(), true, false,
				null, context.getAppServerType());
	}
}
