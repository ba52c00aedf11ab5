/*
 * An immutable event that names a server and says whether it started or stopped; it is handed to
 * lifecycle listeners.
 */
package com.peldelia.ext.system.cluster;

/**
 * A server of the domain started ({@link #STARTED}) or stopped ({@link #STOPPED}).
 */
public class ServerLifecycleEvent {

	public static final int STARTED = 1;

	public static final int STOPPED = 2;

	private final String serverName;

	/**
	 * Meant to hold STARTED (1) or STOPPED (2); the constructor takes any int as given.
	 */
	private final int eventType;

	public ServerLifecycleEvent(String serverName, int eventType) {
		this.serverName = serverName;
		this.eventType = eventType;
	}

	public String getServerName() {
		return serverName;
	}

	public int getEventType() {
		return eventType;
	}

	public String toString() {
		return "ServerLifecycleEvent[serverName=" + serverName + ", eventType=" + eventType + "]";
	}
}
