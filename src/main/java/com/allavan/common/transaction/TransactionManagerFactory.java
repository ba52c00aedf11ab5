package com.allavan.common.transaction;

import com.peldelia.ext.common.transaction.TransactionManagerCacher;

/**
 * Factory to get the cached {@link ITransactionManager} instance.<br>
 * 
 * 
 */
public final class TransactionManagerFactory {

	/**
	 * Private the default constructor to make it could not be instanced.<br>
	 * 
	 */
	private TransactionManagerFactory() {

	}

	/**
	 * Gets the {@link ITransactionManager} instance.<br>
	 * 
	 * @return ITransactionManager
	 */
	public static ITransactionManager getTransactionManager() {
		// Returns whatever the cacher holds, which the config handler fills under the key
		// "Default". Before that load it runs no setup of its own.
		return TransactionManagerCacher.get();
	}
}
