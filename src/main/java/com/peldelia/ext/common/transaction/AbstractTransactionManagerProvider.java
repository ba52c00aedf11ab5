/*
 * Supplies transaction managers that wrap a Spring PlatformTransactionManager, which a subclass
 * must assign to tm; until then getTransactionManager returns null. The first fetch runs
 * afterPropertiesSet, and every fetch wraps tm and the same definition object in a new
 * DefaultTransactionManager, so configure must come before that first fetch.
 */
package com.peldelia.ext.common.transaction;

import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.mbean.TxManagerConfigModel;
import com.peldelia.common.transaction.impl.DefaultTransactionDefinition;
import com.peldelia.common.transaction.impl.DefaultTransactionManager;

import org.springframework.transaction.PlatformTransactionManager;

public abstract class AbstractTransactionManagerProvider implements
		ITransactionManagerProvider {
	
	protected TxManagerConfigModel.TxManagerConfigGroup configGroup;
	protected PlatformTransactionManager tm;
	protected DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
	protected boolean propertiesChecked = false;
	
	public void configure(TxManagerConfigModel.TxManagerConfigGroup configGroup) {
		this.configGroup = configGroup;
	}

	public ITransactionManager getTransactionManager() {
		if (tm == null) {
			return null;
		}
		if (!propertiesChecked) {
			afterPropertiesSet();
		}
		return new DefaultTransactionManager(tm, definition);
	}

	public void afterPropertiesSet() {
		// A null group leaves the definition as built but still sets the flag; a group with null
		// names gets PROPAGATION_REQUIRED and ISOLATION_DEFAULT.
		if (configGroup != null) {
			String propagation = configGroup.getPropagation();
			String isolation = configGroup.getIsolation();
			if (propagation == null) {
				propagation = "PROPAGATION_REQUIRED";
			}
			if (isolation == null) {
				isolation = "ISOLATION_DEFAULT";
			}
			definition.setPropagationBehaviorName(propagation);
			definition.setIsolationLevelName(isolation);
		}
		propertiesChecked = true;
	}
}
