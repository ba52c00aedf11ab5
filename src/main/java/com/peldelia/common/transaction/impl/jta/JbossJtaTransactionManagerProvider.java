/*
 * Supplies a Spring JtaTransactionManager that finds the server's transaction manager and user
 * transaction by JNDI name from the config group. The transaction manager name defaults to
 * java:/TransactionManager. An optional JndiTemplate replaces the default one used for the
 * lookups, which run when Spring's afterPropertiesSet is called.
 */
package com.peldelia.common.transaction.impl.jta;

import com.peldelia.ext.common.transaction.AbstractTransactionManagerProvider;

import org.springframework.jndi.JndiTemplate;
import org.springframework.transaction.jta.JtaTransactionManager;

public class JbossJtaTransactionManagerProvider extends AbstractTransactionManagerProvider {

   private static final String TM_JNDI = "java:/TransactionManager";
   
	public JbossJtaTransactionManagerProvider() {
		this(null);
	}
	
	public JbossJtaTransactionManagerProvider(JndiTemplate template) {
		tm = new JtaTransactionManager();
		if(template != null) {
		    ( (JtaTransactionManager) tm).setJndiTemplate(template);
		}
	}
	
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        String tm_jndi = configGroup.getTransactionmanager();
        if(tm_jndi == null) {
            tm_jndi = TM_JNDI;
        }
        // No default applies here, so a null name from the config group is passed on unchanged.
        String ut_jndi = configGroup.getUsertransaction();
        JtaTransactionManager jtm = ( (JtaTransactionManager)tm );
        jtm.setTransactionManagerName(tm_jndi);
        jtm.setUserTransactionName(ut_jndi);
        jtm.afterPropertiesSet();
    }

}
