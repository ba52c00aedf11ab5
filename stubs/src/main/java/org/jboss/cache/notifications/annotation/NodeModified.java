/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.notifications.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the listener method called with a NodeModifiedEvent after node data changed. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeModified {
}
