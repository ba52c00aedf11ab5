/* Stand-in for the WebLogic server's UserTransaction type (no application server here): Spring's WebLogicJtaTransactionManager loads it by name to see whether named transactions are supported. */
package weblogic.transaction;

/**
 * Declares no begin(String), which WebLogic's UserTransaction has for named transactions.
 */
public interface UserTransaction extends javax.transaction.UserTransaction {
}
