package com.peldelia.ext.system.helper;

import com.allavan.internal.system.domain.DomainManager;
import com.allavan.system.ServerContext;
import com.allavan.system.server.mbean.ServerModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The domain as this server sees it: this server (the same model as {@link DomainManager}, from
 * ServerContext) and the other members listed in the system property {@code allavan.domain.servers}
 * as {@code name=ip:adminPort} entries separated by commas (taken as running, not admin servers).
 */
public class DomainHelper {

	private static final String DOMAIN_SERVERS = "allavan.domain.servers";

	private DomainHelper() {
	}

	public static ServerModel getCurrentServer() {
		return DomainManager.getInstance().getCurrentServer();
	}

	public static DomainModel getDomain() {
		List<ServerModel> servers = new ArrayList<ServerModel>();
		ServerModel current = getCurrentServer();
		// This server is always first in the list.
		servers.add(current);
		String others = System.getProperty(DOMAIN_SERVERS);
		if (others != null) {
			// For example "b=h1:7001, c=h2:7001" adds b and c with admin port 7001; blank entries
			// from stray commas are skipped.
			for (String entry : others.split(",")) {
				entry = entry.trim();
				if (entry.length() == 0) {
					continue;
				}
				int eq = entry.indexOf('=');
				// Everything between '=' and the last colon is taken as the IP.
				int colon = entry.lastIndexOf(':');
				// An entry without '=' or ':', or with a non-numeric port, throws and fails the
				// whole call.
				ServerModel server = new ServerModel(entry.substring(0, eq).trim(), entry.substring(eq + 1, colon).trim(),
						Integer.parseInt(entry.substring(colon + 1).trim()), true, false, null, current.getType());
				// An entry with this server's IP and admin port is dropped, so this server is
				// listed once.
				if (!isCurrentServer(server)) {
					servers.add(server);
				}
			}
		}
		return new DomainModel(servers);
	}

	public static ServerModel[] listServers() {
		// The property is read again on each call; nothing is cached.
		List<ServerModel> servers = getDomain().getServers();
		return servers.toArray(new ServerModel[servers.size()]);
	}

	/**
	 * @return the server of that name, null if the domain has none
	 */
	public static ServerModel getServer(String serverName) {
		for (ServerModel server : getDomain().getServers()) {
			// The first match wins, and this server is checked first.
			if (server.getName().equals(serverName)) {
				return server;
			}
		}
		return null;
	}

	/**
	 * A server is this one when IP and admin port are this server's.
	 */
	public static boolean isCurrentServer(ServerModel server) {
		ServerContext context = ServerContext.getInstance();
		// A null IP never counts as this server.
		return server.getAdminPort() == context.getAdminPort() && server.getIp() != null
				&& server.getIp().equals(context.getLocalIP());
	}

	/**
	 * The admin server counts only for a managed server (startup mode 1) that knows its address; a
	 * standalone server has none.
	 */
	public static boolean isAdminServerActive() {
		ServerContext context = ServerContext.getInstance();
		return context.getStartupMode() == 1 && context.getAdminServerIP() != null && context.getAdminServerPort() > 0;
	}
}
