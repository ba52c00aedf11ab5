package com.peldelia.ext.system.helper;

import com.allavan.system.server.mbean.ServerModel;

import java.util.List;

/**
 * The servers of the domain, this server included.
 */
public class DomainModel {

	private final List<ServerModel> servers;

	public DomainModel(List<ServerModel> servers) {
		// Keeps the given list, not a copy; changes to it show here.
		this.servers = servers;
	}

	public List<ServerModel> getServers() {
		return servers;
	}
}
