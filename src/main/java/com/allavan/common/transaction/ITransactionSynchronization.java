package com.allavan.common.transaction;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * Extended Spring TransactionSynchronization.<br>
 * 
 * 
 */
public interface ITransactionSynchronization extends TransactionSynchronization {

}
