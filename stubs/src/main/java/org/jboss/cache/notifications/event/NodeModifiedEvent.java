/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.notifications.event;

import java.util.Map;

import org.jboss.cache.Fqn;

/**
 * Data of a node was changed; carries the changed entries (for a removal, the removed ones).
 */
public class NodeModifiedEvent implements NodeEvent {

	public enum ModificationType {
		PUT_DATA, REMOVE_DATA, PUT_MAP
	}

	private final Fqn fqn;

	private final ModificationType modificationType;

	private final Map data;

	public NodeModifiedEvent(Fqn fqn, ModificationType modificationType, Map data) {
		this.fqn = fqn;
		this.modificationType = modificationType;
		this.data = data;
	}

	public Map getData() {
		return data;
	}

	public ModificationType getModificationType() {
		return modificationType;
	}

	@Override
	public String toString() {
		return "NodeModifiedEvent[" + fqn + ", " + modificationType + ", " + data + "]";
	}
}
