package com.allavan.common.transaction;

/**
 * Transaction manager.<br>
 * 
 * <p>
 * The transaction manager entrance class.<br>
 * 
 * 
 */
public interface ITransactionManager {
	
	/**
	 * Transaction manager statuses.<br>
	 * 
	 */
	public static enum Status {
		/**
		 * Enum order gives ordinal values, so reordering these constants changes ordinal() and
		 * compareTo results for any code that relies on them.
		 */
		STATUS_COMPLETED,
		STATUS_ACTIVE,
		STATUS_MARKED_ROLLBACK,
		STATUS_NO_TRANSACTION;
	}

	/**
	 * Begins the transaction.<br>
	 * 
	 * @param props the transaction properties.
	 */
	public void begin(int ... props);

	/**
	 * Commits the transaction.<br>
	 * 
	 */
	public void commit();

	/**
	 * Rollbacks the transaction.<br>
	 * 
	 */
	public void rollback();

	/**
	 * Marks the transaction as rollback only.<br>
	 * 
	 */
	public void setRollbackOnly();

	/**
	 * Gets the status of transaction.<br>
	 * 
	 * @return Status
	 */
	public Status getStatus();

}
