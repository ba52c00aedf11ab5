/*
 * Maps a configuration module's groups to a TxManagerConfigModel and back, and at load time builds
 * the transaction manager for the group that matches the running server. toModel reads each group
 * of the first module into a TxManagerConfigGroup, and toModule writes the model's groups back
 * into that module. toLoad picks the groups whose name equals the detected server type, ignoring
 * case. For each one it instantiates the named provider class, configures and initialises it, and
 * stores its transaction manager in TransactionManagerCacher under the default name, where
 * TransactionManagerFactory finds it.
 */
package com.allavan.common.transaction.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.transaction.ITransactionManager;
import com.allavan.common.transaction.mbean.TxManagerConfigModel.TxManagerConfigGroup;
import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Group;
import com.allavan.infra.config.Configuration.Module;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.transaction.ITransactionManagerProvider;
import com.peldelia.ext.common.transaction.TransactionManagerCacher;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * <code>TxManagerConfigHandler</code> is a tools for writer.
 * 
 * <p>
 * Loading transaction manager configuration and manage the transaction manager in runtime memory.<br>
 * 
 */
public class TxManagerConfigHandler extends AbstractConfigurationHandler<TxManagerConfigModel> {
    
    private static Logger logger = TraceLoggerFactory.getLogger(TxManagerConfigHandler.class); 
    
	/**
	 * Constructs the <code>TxManagerConfigHandler</code> instance.
	 * 
	 * @param fileLocations The configuration file location.
	 */
	public TxManagerConfigHandler(String[] fileLocations) {
		super(fileLocations, TxManagerConfigHandler.class);
	}

	/**
	 * Constructs the <code>TxManagerConfigHandler</code> instance.
	 * 
	 * @param configs The <code>Configuration</code> instances.
	 */
	public TxManagerConfigHandler(Configuration[] configs) {
		super(configs, TxManagerConfigHandler.class);
	}

	/**
	 * Overrides the <code>toLoad</code> method.
	 * 
	 * <p>
	 * Creates the transaction manager of the group matching the server type and caches it.<br>
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toLoad(com.allavan.common.config.mbean.IConfigModel)
	 */
	@Override
	public void toLoad(TxManagerConfigModel model) {
		// Group names are compared with the server type ignoring case, so "Default" and "default"
		// from getServerType reach the same group, and a type of "weblogic" matches a group named
		// "WebLogic".
		String serverType = this.getServerType();
		Map<String, TxManagerConfigGroup> txManagerConfigGroups = model.getTxManagerConfigGroups();
		Entry<String, TxManagerConfigGroup> entry = null;
		TxManagerConfigGroup configGroup = null;
		String groupName = null;
		Iterator<Entry<String, TxManagerConfigGroup>> itor = txManagerConfigGroups.entrySet().iterator();
		while (itor.hasNext()) {
			entry = itor.next();
			groupName = entry.getKey();
			// Two group names that differ only in case both match; both are stored under the same
			// default name, so the one visited later in HashMap order replaces the earlier.
			if (groupName.equalsIgnoreCase(serverType)) {
				try {
					configGroup = entry.getValue();
					// Class.newInstance needs an accessible no-argument constructor; the provider
					// is configured from the group, then initialised, and only then asked for its
					// manager.
					ITransactionManagerProvider provider = (ITransactionManagerProvider) Class.forName(configGroup.getProvider()).newInstance();
					provider.configure(configGroup);
					provider.afterPropertiesSet();
					ITransactionManager txManager = provider.getTransactionManager();
					TransactionManagerCacher.put(TransactionManagerCacher.DEFAULT_TX_MANAGER_NAME, txManager);
				} catch (Throwable e) {
				    logger.error(e);
				}
			}	
		}
	}

	/**
	 * Overrides the <code>toUnload</code> method.
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toUnload()
	 */
	@Override
	public void toUnload() {

	}

	/**
	 * Overrides the <code>toModel</code> method.
	 * 
	 * <p>
	 * Construct the transaction configuration input from the PAS modules.
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModel(com.allavan.infra.config.Configuration.Module[])
	 */
	@Override
	public TxManagerConfigModel toModel(Module[] modules) {

		long begin = System.currentTimeMillis();
		logger.debug("TxManagerConfigHandler toModel begin.");
		TxManagerConfigModel model = new TxManagerConfigModel();
		// Only the first module is read, and an empty array throws ArrayIndexOutOfBoundsException;
		// group keys come from a map and are distinct, so the model's duplicate check does not
		// fire here.
		Module module = modules[0];
		Map<String, Group> groups = module.getGroups();
		Entry<String, Group> entry = null;
		String groupName = null;
		Group group = null;
		TxManagerConfigGroup configGroup = null;
		Iterator<Entry<String, Group>> itor = groups.entrySet().iterator();
		while (itor.hasNext()) {			
			entry = itor.next();
			groupName = entry.getKey();
			group = entry.getValue();
			configGroup = new TxManagerConfigGroup();
			configGroup.setGroupName(groupName);
			configGroup.setProvider(group.getConfigValue("Provider"));
			configGroup.setPropagation(group.getConfigValue("Propagation"));
			configGroup.setIsolation(group.getConfigValue("Isolation"));
			configGroup.setTransactionmanager(group.getConfigValue("TransactionManager"));
			configGroup.setUsertransaction(group.getConfigValue("UserTransaction"));
			model.addTxManagerConfigGroup(configGroup);
		}
		logger.debug("TxManagerConfigHandler toModel end.(" + (System.currentTimeMillis() - begin) + ")");
		return model;
	}

	/**
	 * Overrides the <code>toModule</code> method.
	 * 
	 * <p>
	 * Build transaction manager configuration values and store them into specified PAS modules from the
	 * TxManagerConfigModel.
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModule(com.allavan.common.config.mbean.IConfigModel,
	 *      com.allavan.infra.config.Configuration.Module[])
	 */
	@Override
	public void toModule(TxManagerConfigModel model, Module[] modules) {
		long begin = System.currentTimeMillis();
		logger.debug("TxManagerConfigHandler toModule begin.");
		Module module = modules[0];
		Collection<TxManagerConfigGroup> txManagerConfigGroups = model.getTxManagerConfigGroups().values();
		for (TxManagerConfigGroup group : txManagerConfigGroups) {
			module.setValue(group.getGroupName(), "Provider", group.getProvider());
			module.setValue(group.getGroupName(), "Propagation", group.getPropagation());
			module.setValue(group.getGroupName(), "Isolation", group.getIsolation());
			// This match is case-sensitive, unlike toLoad, so only a group named exactly "Jboss"
			// gets TransactionManager and UserTransaction written; a group named "jboss" gets only
			// the first three values.
			if ("Jboss".equals(group.getGroupName())) {
				module.setValue(group.getGroupName(), "TransactionManager", group.getTransactionmanager());
				module.setValue(group.getGroupName(), "UserTransaction", group.getUsertransaction());
			}
		}
		logger.debug("TxManagerConfigHandler toModule end.(" + (System.currentTimeMillis() - begin) + ")");
	}
	
	/**
	 * Entries are lower case because the server type is lowercased before matching, and array
	 * order settles ties: a type containing both "jboss" and "weblogic" yields "jboss".
	 */
	private static final String[] SERVER_TYPES = new String[]{"jboss", "weblogic", "websphere"};
	
	private String getServerType() {
		// When this system property is exactly "true", detection is skipped and the default group
		// is chosen.
		if ("true".equals(System.getProperty("com.peldelia.inner.flag.uinttest"))) {
			return "Default";
		}
	    String serverType = ServerContext.getInstance().getAppServerType();
	    if (serverType == null) return "Default";
	    int length = SERVER_TYPES.length;
	    for (int i=0;i<length;i++) {
	    	// Substring match: "WebSphere Application Server" lowercases to a string containing
	    	// "websphere", which is returned.
	    	if (serverType.toLowerCase().indexOf(SERVER_TYPES[i]) >= 0) {
	    		return SERVER_TYPES[i];
	    	}
	    }
	    // No known type found; toLoad treats "default" the same as "Default".
	    return "default";
	}
}
