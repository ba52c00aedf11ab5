/* Stand-in for the WebLogic server's ClientTransactionManager type (no application server here): Spring's WebLogicJtaTransactionManager loads it by name to see whether forceResume is supported. */
package weblogic.transaction;

/**
 * Declares no forceResume or forceSuspend, which WebLogic's ClientTransactionManager has.
 */
public interface ClientTransactionManager extends javax.transaction.TransactionManager {
}
