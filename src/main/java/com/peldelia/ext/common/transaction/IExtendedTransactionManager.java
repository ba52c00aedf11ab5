package com.peldelia.ext.common.transaction;

import com.allavan.common.transaction.ITransactionManager;

import org.springframework.transaction.TransactionStatus;

/**
 * Adds lookup of a transaction status by manager name when several managers exist.
 */
public interface IExtendedTransactionManager extends ITransactionManager {
	/**
	 * concern multi-tx-manager for accessing a specific one.
	 */
	public TransactionStatus getTransactionStatus(String txname);
}
