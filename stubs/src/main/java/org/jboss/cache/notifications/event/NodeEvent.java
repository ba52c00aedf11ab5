/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.notifications.event;

/** An event about a node. */
public interface NodeEvent {
}
