/*
 * Obtains the server's JTA TransactionManager through Spring's WebSphere factory bean and wraps it
 * in a JtaTransactionManager. The lookup runs when the provider is constructed, and the config
 * group does not change the resulting manager.
 */
package com.peldelia.common.transaction.impl.jta;

import com.peldelia.ext.common.transaction.AbstractTransactionManagerProvider;

import javax.transaction.TransactionManager;

import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.jta.WebSphereTransactionManagerFactoryBean;

/**
 * WebSphere JTA transactionManager provider.
 */
public class WebSphereJtaTransactionManagerProvider extends AbstractTransactionManagerProvider {

	
	
	public WebSphereJtaTransactionManagerProvider() {
		TransactionManager manager = (TransactionManager) new WebSphereTransactionManagerFactoryBean().getObject();
		tm = new JtaTransactionManager(manager);
	}
}
