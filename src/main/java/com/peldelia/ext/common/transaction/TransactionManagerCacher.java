/*
 * Static, process-wide registry of transaction managers by alias, with the "Default" entry as the
 * fallback for any alias that has no manager.
 */
package com.peldelia.ext.common.transaction;

import com.allavan.common.transaction.ITransactionManager;

import java.util.HashMap;

public class TransactionManagerCacher {
	
	private static HashMap<String, ITransactionManager> managers = new HashMap<String, ITransactionManager>();
	public static final String DEFAULT_TX_MANAGER_NAME = "Default";
	
	public static ITransactionManager get() {
		return managers.get(DEFAULT_TX_MANAGER_NAME);
	}
	
	public static ITransactionManager get(String alias) {
		ITransactionManager tm = managers.get(alias);
		// An unknown alias, or one mapped to null, yields the default manager, which is itself
		// null if nothing was put under "Default".
		return tm==null? get() : tm; 
	}
	
	public static void put(String alias, ITransactionManager tm) {
		managers.put(alias, tm);
	}
	
	public static ITransactionManager[] toManagerArray() {
		return managers.values().toArray(new ITransactionManager[0]);
	}
	
	public static String[] toAliasArray() {
		return managers.keySet().toArray(new String[0]);
	}
}
