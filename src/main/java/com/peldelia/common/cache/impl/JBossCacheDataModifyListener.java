/*
 * Bridges JBoss Cache node-modification notifications to a CacheDataModificationListener.
 * Registered on a cache through @CacheListener, it converts each @NodeModified callback into a
 * CacheDataModifiedEvent carrying the modification type and the node's data map. The type is
 * mapped by enum constant name, so both enums must share those names.
 */
package com.peldelia.common.cache.impl;

import com.peldelia.ext.common.cache.CacheDataModificationListener;
import com.peldelia.ext.common.cache.CacheDataModifiedEvent;

import org.jboss.cache.notifications.annotation.CacheListener;
import org.jboss.cache.notifications.annotation.NodeModified;
import org.jboss.cache.notifications.event.NodeEvent;
import org.jboss.cache.notifications.event.NodeModifiedEvent;

@CacheListener
public class JBossCacheDataModifyListener<K, V> {

	private CacheDataModificationListener<K, V> _modifyListener;

	public JBossCacheDataModifyListener(CacheDataModificationListener<K, V> modifyListener) {
		this._modifyListener = modifyListener;
	}

	@NodeModified
	public void onModification(NodeEvent nodeEvent) {
		// Null events and events that are not NodeModifiedEvent are dropped.
		if (nodeEvent == null || !(nodeEvent instanceof NodeModifiedEvent)) {
			return;
		}
		NodeModifiedEvent event = (NodeModifiedEvent) nodeEvent;
		// Nothing is forwarded when no listener is set or the event carries no data.
		if (_modifyListener != null && event != null && event.getData() != null) {
			CacheDataModifiedEvent<K, V> modifyEvent = new CacheDataModifiedEvent<K, V>();
			// valueOf throws IllegalArgumentException if the JBoss type name has no matching
			// CacheDataModifiedEvent constant.
			modifyEvent.setModificationType(CacheDataModifiedEvent.ModificationType.valueOf(event
					.getModificationType().toString()));
			modifyEvent.setCacheData(event.getData());
			_modifyListener.onModification(modifyEvent);
		}
	}
}
