package com.allavan.common.transaction;

import org.springframework.transaction.TransactionDefinition;

/**
 * Extended Spring TransactionDefinition Interface.<br>
 */
public interface ITransactionDefinition extends TransactionDefinition, Cloneable {

	/**
	 * Gets the target of transaction.<br>
	 * 
	 * @return the target of transaction.
	 */
	public Object getTarget();

	/**
	 * Sets the target of transaction.<br>
	 * 
	 * @param target the target of transaction
	 */
	public void setTarget(Object target);

}
