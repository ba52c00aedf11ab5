/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.notifications.event;

import java.util.Map;

/**
 * Data of a node was changed; carries the changed entries (for a removal, the removed ones).
 */
public class NodeModifiedEvent implements NodeEvent {

	public enum ModificationType {
		PUT_DATA, REMOVE_DATA, PUT_MAP
	}

	private final ModificationType modificationType;

	private final Map data;

	public NodeModifiedEvent(ModificationType modificationType, Map data) {
		this.modificationType = modificationType;
		this.data = data;
	}

	public Map getData() {
		return data;
	}

	public ModificationType getModificationType() {
		return modificationType;
	}
}
