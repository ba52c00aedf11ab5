/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.notifications.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose instances can be added as cache listeners. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CacheListener {
}
