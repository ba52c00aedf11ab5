package com.allavan.common.transaction;

import java.util.List;

/**
 * Extended Spring TransactionSynchronizationManager for {@link ITransactionSynchronization}.<br>
 * 
 * 
 */
public class TransactionSynchronizationManager extends org.springframework.transaction.support.TransactionSynchronizationManager {

	/**
	 * Constructor.<br>
	 * 
	 */
	private TransactionSynchronizationManager() {
		super();
	}
	
	/**
	 * Registers the synchronization for the current thread.<br>
	 * 
	 * @param synchronization
	 */
	public static void registerSynchronization(ITransactionSynchronization synchronization) {
		// Delegates straight to Spring, which requires synchronization to be active on the current
		// thread or it throws IllegalStateException.
		org.springframework.transaction.support.TransactionSynchronizationManager.registerSynchronization(synchronization);
	}
	
	/**
	 * Checks whether the synchronization is registered for the current thread.<br>
	 * 
	 * @param synchronization
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isExistSynchronization(ITransactionSynchronization synchronization) {
		// Spring's getSynchronizations throws if synchronization is not active. The null check
		// only covers a null return.
		List synchronizations = getSynchronizations();
		if (synchronizations != null) {
			// contains uses equals, so two distinct instances that compare equal count as already
			// registered.
			return synchronizations.contains(synchronization);
		}
		return false;
	}
}
