package com.allavan.common.transaction.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>TxManagerConfigModel</code> is a configuration model for writer.
 * 
 * <p>
 * Holds the transaction manager configuration groups by group name.<br>
 * 
 */
public class TxManagerConfigModel implements IConfigModel {

	/**
	 * The serial version UID.<br>
	 */
	private static final long serialVersionUID = 2284439959018578426L;

	/**
	 * A HashMap keyed by group name, so iteration order is unspecified and a null group name is a
	 * permitted key.
	 */
	private Map<String, TxManagerConfigGroup> txManagerConfigGroups = new HashMap<String, TxManagerConfigGroup>();

	/**
	 * Getter method for property <tt>txManagerConfigGroups</tt>.
	 * 
	 * @return the txManagerConfigGroups .
	 */
	public Map<String, TxManagerConfigGroup> getTxManagerConfigGroups() {
		// Returns the live map, so changes by callers alter this model directly.
		return txManagerConfigGroups;
	}

	/**
	 * Adds a configuration group; fails if its name is already present.<br>
	 * 
	 * @param txManagerConfigGroup
	 */
	public void addTxManagerConfigGroup(TxManagerConfigGroup txManagerConfigGroup) {
		// containsKey followed by put is not atomic, so concurrent adds of the same name can both
		// pass this check.
		if (this.txManagerConfigGroups.containsKey(txManagerConfigGroup.getGroupName())) {
			// The message reads the field directly while the check uses the getter. Both give the
			// same value here.
			throw new IllegalArgumentException("the txmanager with name '" + txManagerConfigGroup.groupName + "' has been existed!");
		}
		this.txManagerConfigGroups.put(txManagerConfigGroup.getGroupName(), txManagerConfigGroup);
	}

	/**
	 * Puts the configuration group, replacing one with the same name.<br>
	 * 
	 * @param txManagerConfigGroup
	 */
	public void updateTxManagerConfigGroup(TxManagerConfigGroup txManagerConfigGroup) {
		// Unlike add, this replaces any existing group of the same name without complaint.
		this.txManagerConfigGroups.put(txManagerConfigGroup.getGroupName(), txManagerConfigGroup);
	}

	/**
	 * Removes the configuration group with the given name.<br>
	 * 
	 * @param groupName
	 */
	public void removeTxManagerConfigGroup(String groupName) {
		// Removing a name that is absent does nothing.
		this.txManagerConfigGroups.remove(groupName);
	}

	/**
	 * <code>TxManagerConfigGroup</code> is one transaction manager configuration group.<br>
	 * 
	 * 
	 */
	public static class TxManagerConfigGroup implements Serializable {

		private String provider;
		private String propagation;
		private String isolation;
		/**
		 * dataSourceName is not read or written by the config handler's toModel and toModule, so
		 * it does not persist through them.
		 */
		private String dataSourceName;

		private String transactionmanager;
		private String usertransaction;
		private String groupName;

		/**
		 * Getter method for property <tt>transactionmanager</tt>.
		 * 
		 * @return the transactionmanager .
		 */
		public String getTransactionmanager() {
			return transactionmanager;
		}

		/**
		 * Setter method for property <tt>transactionmanager</tt>.
		 * 
		 * @param transactionmanager
		 *            the transactionmanager to set.
		 */
		public void setTransactionmanager(String transactionmanager) {
			this.transactionmanager = transactionmanager;
		}

		/**
		 * Getter method for property <tt>usertransaction</tt>.
		 * 
		 * @return the usertransaction .
		 */
		public String getUsertransaction() {
			return usertransaction;
		}

		/**
		 * Setter method for property <tt>usertransaction</tt>.
		 * 
		 * @param usertransaction
		 *            the usertransaction to set.
		 */
		public void setUsertransaction(String usertransaction) {
			this.usertransaction = usertransaction;
		}

		/**
		 * Getter method for property <tt>dataSourceName</tt>.
		 * 
		 * @return the dataSourceName .
		 */
		public String getDataSourceName() {
			return dataSourceName;
		}

		/**
		 * Setter method for property <tt>dataSourceName</tt>.
		 * 
		 * @param dataSourceName
		 *            the dataSourceName to set.
		 */
		public void setDataSourceName(String dataSourceName) {
			this.dataSourceName = dataSourceName;
		}

		/**
		 * Getter method for property <tt>isolation</tt>.
		 * 
		 * @return the isolation .
		 */
		public String getIsolation() {
			return isolation;
		}

		/**
		 * Setter method for property <tt>isolation</tt>.
		 * 
		 * @param isolation
		 *            the isolation to set.
		 */
		public void setIsolation(String isolation) {
			this.isolation = isolation;
		}

		/**
		 * Getter method for property <tt>propagation</tt>.
		 * 
		 * @return the propagation .
		 */
		public String getPropagation() {
			return propagation;
		}

		/**
		 * Setter method for property <tt>propagation</tt>.
		 * 
		 * @param propagation
		 *            the propagation to set.
		 */
		public void setPropagation(String propagation) {
			this.propagation = propagation;
		}

		/**
		 * Getter method for property <tt>provider</tt>.
		 * 
		 * @return the provider .
		 */
		public String getProvider() {
			return provider;
		}

		/**
		 * Setter method for property <tt>provider</tt>.
		 * 
		 * @param provider
		 *            the provider to set.
		 */
		public void setProvider(String provider) {
			this.provider = provider;
		}

		/**
		 * Getter method for property <tt>groupName</tt>.
		 * 
		 * @return the group name.
		 */
		public String getGroupName() {
			return groupName;
		}

		/**
		 * Setter method for property <tt>groupName</tt>.
		 * 
		 * @param groupName
		 *            the group name to set.
		 */
		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}
	}

}
