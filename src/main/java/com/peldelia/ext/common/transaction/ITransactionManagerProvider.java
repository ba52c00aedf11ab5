/*
 * Contract for a transaction manager source: given a config group, it finishes setup and hands out
 * managers.
 */
package com.peldelia.ext.common.transaction;

import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.mbean.TxManagerConfigModel;

public interface ITransactionManagerProvider {
	void configure(TxManagerConfigModel.TxManagerConfigGroup txCfg);
	ITransactionManager getTransactionManager();
	void afterPropertiesSet();
}
