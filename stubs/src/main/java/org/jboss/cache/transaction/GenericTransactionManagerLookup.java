/* Stand-in for JBoss Cache (not on Maven Central): a small single-process in-memory replacement with only the members this project calls. */
package org.jboss.cache.transaction;

/**
 * Named in the configuration as the way to find the transaction manager; the in-memory cache
 * takes part in no transaction.
 */
public class GenericTransactionManagerLookup {
}
