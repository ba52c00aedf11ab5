package com.peldelia.ext.system.cluster;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of server lifecycle listeners; {@link #fire(ServerLifecycleEvent)} tells each of them.
 */
public class ServerLifecycleListenerManager {

	private static final Logger log = TraceLoggerFactory.getLogger(ServerLifecycleListenerManager.class);

	private static final ServerLifecycleListenerManager registry = new ServerLifecycleListenerManager();

	/**
	 * Copy-on-write: fire walks a snapshot, so listeners may register or unregister during fire;
	 * the change shows from the next fire.
	 */
	private final List<IServerLifecycleListener> listeners = new CopyOnWriteArrayList<IServerLifecycleListener>();

	private ServerLifecycleListenerManager() {
	}

	public static ServerLifecycleListenerManager getRegistry() {
		return registry;
	}

	public void registerServerLifecycleListener(IServerLifecycleListener listener) {
		// Not checked for duplicates; a listener added twice is told twice.
		listeners.add(listener);
	}

	public void unregisterServerLifecycleListener(IServerLifecycleListener listener) {
		// Removes one occurrence, compared with equals.
		listeners.remove(listener);
	}

	/**
	 * Tells every registered listener; a failing listener is logged and the others still run.
	 */
	public void fire(ServerLifecycleEvent event) {
		for (IServerLifecycleListener listener : listeners) {
			try {
				listener.handleEvent(event);
			} catch (Throwable t) {
				log.warn("Server lifecycle listener [{0}] failed on {1}", new Object[] { listener, event }, t);
			}
		}
	}
}
