/* Stand-in for the WebLogic server's transaction helper (no application server here): Spring's WebLogicJtaTransactionManager loads it by name; it hands on to the in-process Bitronix transaction manager. */
package weblogic.transaction;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import bitronix.tm.TransactionManagerServices;

public class TransactionHelper {

	private static final TransactionHelper INSTANCE = new TransactionHelper();

	public static TransactionHelper getTransactionHelper() {
		return INSTANCE;
	}

	public UserTransaction getUserTransaction() {
		return TransactionManagerServices.getTransactionManager();
	}

	public TransactionManager getTransactionManager() {
		return TransactionManagerServices.getTransactionManager();
	}
}
