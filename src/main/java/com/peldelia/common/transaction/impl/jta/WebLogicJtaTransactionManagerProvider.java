/*
 * Supplies Spring's WebLogicJtaTransactionManager, initialising it after the base class setup so
 * that it resolves the server's JTA objects.
 */
package com.peldelia.common.transaction.impl.jta;

import com.peldelia.ext.common.transaction.AbstractTransactionManagerProvider;

import org.springframework.transaction.jta.WebLogicJtaTransactionManager;

/**
 * Weblogic的jta事务实现.
 */
public class WebLogicJtaTransactionManagerProvider extends AbstractTransactionManagerProvider {


	
	public WebLogicJtaTransactionManagerProvider() {
		tm = new WebLogicJtaTransactionManager();
	}
	
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		((WebLogicJtaTransactionManager)tm).afterPropertiesSet();
	}
}
