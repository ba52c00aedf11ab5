/* Stand-in for the WebSphere server's TransactionManagerFactory (no application server here): Spring's WebSphereTransactionManagerFactoryBean loads it by name; it hands on to the in-process Bitronix transaction manager. */
package com.ibm.ws.Transaction;

import javax.transaction.TransactionManager;

import bitronix.tm.TransactionManagerServices;

public class TransactionManagerFactory {

	public static TransactionManager getTransactionManager() {
		return TransactionManagerServices.getTransactionManager();
	}
}
