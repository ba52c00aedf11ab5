package com.peldelia.ext.system.cluster;

/**
 * Told when a server of the domain starts or stops.
 */
public interface IServerLifecycleListener {

	/**
	 * Called from ServerLifecycleListenerManager.fire; a throw is logged and the others still run.
	 */
	public void handleEvent(ServerLifecycleEvent event);
}
