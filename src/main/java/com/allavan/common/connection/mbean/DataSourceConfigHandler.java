/*
 * Converts data-source settings between a configuration module and a DataSourceConfigModel, and
 * applies them at runtime. toModel turns each group of the first module into a JNDI item when
 * Jndi-Name is set, otherwise a c3p0 item, and decrypts "{3DES}"-prefixed passwords. toModule
 * clears the module and writes each item back, encrypting passwords, so a plain-text password read
 * by toModel is stored encrypted after the doSave it triggers. toLoad creates each data source,
 * registers it in DataSourceCache and sets its wrapper and isolation settings, and toUnload
 * removes every cached source and destroys the c3p0 pools among them.
 */
package com.allavan.common.connection.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.JndiDataSourceItem;
import com.allavan.infra.config.Configuration;
import com.allavan.internal.system.ServerTypeAwareManager;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.CryptoUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.peldelia.common.connection.impl.datasource.ext.ExceptionDataSource;
import com.peldelia.common.connection.impl.datasource.ext.UnconfirmedDataSource;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.common.connection.datasource.C3P0DataSourceProvider;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.common.connection.datasource.DataSourceFactory;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.springframework.core.Constants;
import org.springframework.transaction.TransactionDefinition;

public class DataSourceConfigHandler extends AbstractConfigurationHandler<DataSourceConfigModel> {

	private static Logger								logger		= TraceLoggerFactory
																	.getLogger(DataSourceConfigHandler.class);
	/**
	 * Maps isolation names such as "ISOLATION_READ_COMMITTED" to the int constants of
	 * TransactionDefinition; asNumber throws for a name it does not know.
	 */
	private static Constants							constants	= new Constants(TransactionDefinition.class);

	/**
	 * Marks a stored password as encrypted; toModel strips it before decrypting and toModule adds
	 * it after encrypting.
	 */
	private static final String	PASSWORD_PREFIX	= "{3DES}";

	public DataSourceConfigHandler(
			Configuration[] configs) {
		super(configs);
	}

	public DataSourceConfigHandler(
			String[] fileLocations) {
		super(fileLocations);
	}

	/**
	 * Loads every item even when some fail; only a cache error with a code other than the one
	 * handled below stops the loop. A missing "default" entry only logs a warning.
	 */
	public void toLoad(
			DataSourceConfigModel model) {
		boolean hasDefaultDataSource = false;
		for (Entry<String, DataSourceItem> entry : model.getItems().entrySet()) {
			String dataSourceName = entry.getKey();
			if (logger.isDebugEnabled()) {
				logger.debug("load datasource with name '" + dataSourceName + "'");
			}
			DataSourceItem item = entry.getValue();

			if ("default".equals(dataSourceName)) {
				hasDefaultDataSource = true;
			}
			if (item instanceof JndiDataSourceItem) {
				JndiDataSourceItem jndiItem = (JndiDataSourceItem) item;
				String jndiName = jndiItem.getJndiName();
				// When this system property is "true", JNDI names are used exactly as configured,
				// with no server prefix.
				if (!"true".equals(System.getProperty("com.peldelia.inner.flag.uinttest"))) {
					String jndiPrefix = ServerTypeAwareManager.getCurrentServerTypeAware().getJNDIPrefix();
					if (jndiPrefix == null) {
						jndiPrefix = "";
					} else {
						jndiPrefix = jndiPrefix.trim();
					}
					// The prefix is added only when it is absent: with prefix "java:comp/env/",
					// "jdbc/app" becomes "java:comp/env/jdbc/app" and a name that already has it
					// stays the same. An empty prefix changes nothing, and a null name stays null.
					if (jndiName != null && !jndiName.startsWith(jndiPrefix)) {
						jndiName = jndiPrefix + jndiName;
					}
					jndiItem.setJndiName(jndiName);
				}
			}
			DataSource dataSource = null;
			try {
				// Any Throwable, Errors included, is caught, so one broken item cannot stop the
				// remaining items from loading.
				dataSource = DataSourceFactory.getDataSource(item);
			} catch (Throwable e) {
				// register a data source that carries the creation failure
				if (e instanceof RuntimeException) {
					dataSource = new ExceptionDataSource((RuntimeException) e);
				} else {
					dataSource = new ExceptionDataSource(new RuntimeException(e));
				}
			}
			DataSourceCache.putDataSource(dataSourceName, dataSource);

			DataSourceWrapper dataSourceWrapper = null;
			try {
				// Reads the entry back from the cache and casts it to the wrapper type. Code
				// NO_L7E_13102002 is logged and skips the wrapper and isolation settings for this
				// item only, while any other code is rethrown.
				dataSourceWrapper = (DataSourceWrapper) DataSourceCache.getDataSource(dataSourceName);
			} catch (EOSRuntimeException e) {
				if (ExceptionConstant.NO_L7E_13102002.equals(e.getCode())) {
					logger.warn(e);
					continue;
				}
				throw e;
			}
			if (dataSourceWrapper != null) {
				dataSourceWrapper.setRetryConnectCount(item.getRetryConnectCount());
				dataSourceWrapper.setTestConnectSql(item.getTestConnectSql());
				dataSourceWrapper.setDbEncoding(item.getDbEncoding());
				dataSourceWrapper.setDriverEncoding(item.getDriverEncoding());
			}

			// An unknown isolation name is logged and the data source stays registered, just with
			// no isolation entry.
			String transactionIsolation = item.getIsolation();
			if (transactionIsolation != null) {
				try {
					DataSourceCache.putTransactionIsolation(dataSourceName,
							constants.asNumber(transactionIsolation).intValue());
				} catch (Exception e) {
					logger.error("set datasource isolation has error!", e);
				}
			}
		}
		if (!hasDefaultDataSource) {
			logger.warn("cannot find DataSource with name 'default'");
		}
	}

	/**
	 * Only modules[0] is read. Retry-Connect-Count defaults to -1 when it is missing or not a
	 * number, and JNDI items take none of the C3p0 keys and no Jdbc-Type.
	 */
	public DataSourceConfigModel toModel(
			Configuration.Module[] modules) {
		long begin = System.currentTimeMillis();
		logger.debug("DataSourceConfigHandler toModel begin.");
		Configuration.Module module = modules[0];
		DataSourceConfigModel model = new DataSourceConfigModel();
		Map<String, Configuration.Group> groups = module.getGroups();
		boolean isNeedReSavePassword = false;
		for (Entry<String, Configuration.Group> entry : groups.entrySet()) {
			String dataSourceName = entry.getKey();
			if (logger.isDebugEnabled()) {
				logger.debug("datasource group with name '" + dataSourceName + "' to model");
			}
			Configuration.Group dataSourceConfig = entry.getValue();
			String jndiName = dataSourceConfig.getConfigValue("Jndi-Name");
			String transactionIsolation = dataSourceConfig.getConfigValue("Transaction-Isolation");
			String databaseType = dataSourceConfig.getConfigValue("Database-Type");
			String jdbcType = dataSourceConfig.getConfigValue("Jdbc-Type");
			int retryConnectCount = -1;
			try {
				retryConnectCount = Integer.parseInt(dataSourceConfig.getConfigValue("Retry-Connect-Count"));
			} catch (Exception e) {
				// keep -1 when the value is missing or not a number
			}
			String driverEncoding = dataSourceConfig.getConfigValue("Driver-Encoding");
			String dbEncoding = dataSourceConfig.getConfigValue("Db-Encoding");
			String testConnectSql = dataSourceConfig.getConfigValue("Test-Connect-Sql");

			if (jndiName != null) {
				JndiDataSourceItem dataSourceItem = new JndiDataSourceItem();
				dataSourceItem.setJndiName(jndiName);
				dataSourceItem.setGroupName(dataSourceName);
				dataSourceItem.setIsolation(transactionIsolation);
				dataSourceItem.setDatabaseType(databaseType);
				dataSourceItem.setRetryConnectCount(retryConnectCount);
				dataSourceItem.setTestConnectSql(testConnectSql);
				dataSourceItem.setDriverEncoding(driverEncoding);
				dataSourceItem.setDbEncoding(dbEncoding);
				model.addItem(dataSourceItem);
				continue;
			}

			C3p0DataSourceItem dataSourceItem = new C3p0DataSourceItem();
			dataSourceItem.setC3p0DriverClass(dataSourceConfig.getConfigValue("C3p0-DriverClass"));
			dataSourceItem.setC3p0Maxpoolsize(dataSourceConfig.getConfigValue("C3p0-MaxPoolSize"));
			dataSourceItem.setC3p0Minpoolsize(dataSourceConfig.getConfigValue("C3p0-MinPoolSize"));
			String password = dataSourceConfig.getConfigValue("C3p0-Password");
			// A null or empty password is stored unchanged; any other value without the prefix
			// counts as plain text.
			if (password != null && password.length() > 0) {
				if (password.startsWith(PASSWORD_PREFIX)) {
					password = password.substring(PASSWORD_PREFIX.length());
					password = CryptoUtil.decrypt(password);
				} else {
					// plain-text password: write the configuration back so it gets stored encrypted
					isNeedReSavePassword = true;
				}
			}
			dataSourceItem.setC3p0Password(password);
			dataSourceItem.setC3p0Poolsize(dataSourceConfig.getConfigValue("C3p0-PoolSize"));
			dataSourceItem.setC3p0Url(dataSourceConfig.getConfigValue("C3p0-Url"));
			dataSourceItem.setC3p0Username(dataSourceConfig.getConfigValue("C3p0-UserName"));
			dataSourceItem.setIsolation(transactionIsolation);
			dataSourceItem.setGroupName(dataSourceName);
			dataSourceItem.setDatabaseType(databaseType);
			dataSourceItem.setRetryConnectCount(retryConnectCount);
			dataSourceItem.setTestConnectSql(testConnectSql);
			dataSourceItem.setJdbcType(jdbcType);
			dataSourceItem.setDriverEncoding(driverEncoding);
			dataSourceItem.setDbEncoding(dbEncoding);
			model.addItem(dataSourceItem);
		}
		// Saves once after all groups are read, and only if at least one password was plain text.
		if (isNeedReSavePassword) {
			doSave(model);
		}
		logger.debug("DataSourceConfigHandler toModel end.(" + (System.currentTimeMillis() - begin) + ")");
		return model;
	}

	/**
	 * Deletes every group first so that a data source removed from the model does not survive in
	 * the module; each item is then written back in full.
	 */
	public void toModule(
			DataSourceConfigModel model, Configuration.Module[] modules) {
		long begin = System.currentTimeMillis();
		logger.debug("DataSourceConfigHandler toModule begin.");
		Configuration.Module module = modules[0];
		String[] groupNames = module.groupNames();
		for (String groupName : groupNames) {
			module.deleteGroup(groupName);
		}
		Collection<DataSourceItem> items = model.getItems().values();
		for (DataSourceItem item : items) {
			String groupName = item.getGroupName();
			module.setValue(groupName, "Transaction-Isolation", item.getIsolation());
			// A retry count of -1 is written as "-1", which toModel parses back to the same value.
			module.setValue(groupName, "Retry-Connect-Count", String.valueOf(item.getRetryConnectCount()));
			if (item.getDriverEncoding() != null) {
				module.setValue(groupName, "Driver-Encoding", item.getDriverEncoding());
			}
			if (item.getDbEncoding() != null) {
				module.setValue(groupName, "Db-Encoding", item.getDbEncoding());
			}
			if (item.getTestConnectSql() != null) {
				module.setValue(groupName, "Test-Connect-Sql", String.valueOf(item.getTestConnectSql()));
			}
			// Written for both kinds, as toModel reads Database-Type for JNDI items too.
			module.setValue(groupName, "Database-Type", item.getDatabaseType());
			module.setValue(groupName, "Jdbc-Type", item.getJdbcType());
			if (item instanceof JndiDataSourceItem) {
				JndiDataSourceItem jndiItem = (JndiDataSourceItem) item;
				module.setValue(groupName, "Jndi-Name", jndiItem.getJndiName());
				continue;
			}
			if (item instanceof C3p0DataSourceItem) {
				C3p0DataSourceItem c3p0Item = (C3p0DataSourceItem) item;
				module.setValue(groupName, "C3p0-DriverClass", c3p0Item.getC3p0DriverClass());
				module.setValue(groupName, "C3p0-MaxPoolSize", c3p0Item.getC3p0Maxpoolsize());
				module.setValue(groupName, "C3p0-MinPoolSize", c3p0Item.getC3p0Minpoolsize());
				String password = c3p0Item.getC3p0Password();
				// Empty passwords are written unencrypted, so toModel reads them back as empty
				// rather than trying to decrypt them.
				if (password != null && password.length() > 0) {
					password = PASSWORD_PREFIX + CryptoUtil.encrypt(password);
				}
				module.setValue(groupName, "C3p0-Password", password);
				module.setValue(groupName, "C3p0-PoolSize", c3p0Item.getC3p0Poolsize());
				module.setValue(groupName, "C3p0-Url", c3p0Item.getC3p0Url());
				module.setValue(groupName, "C3p0-UserName", c3p0Item.getC3p0Username());
			}
		}
		logger.debug("DataSourceConfigHandler toModule end.(" + (System.currentTimeMillis() - begin) + ")");
	}

	/**
	 * Each name is handled in its own try, so one failure is logged and the remaining data sources
	 * are still removed and destroyed.
	 */
	public void toUnload() {
		logger.debug("Destory all c3p0 datasource resource.");
		// The aliases are copied into an array before anything is removed, so removing entries
		// does not disturb the loop.
		String[] dsNames = DataSourceCache.toAliasArray();
		for (String dsName : dsNames) {
			try {
				// Every name is removed; its entry is read without confirming it, so a refused or
				// unreachable source is not probed again.
				DataSource ds = DataSourceCache.removeDataSource(dsName);
				// Unwraps the wrapper, the licence layer and the proxy to reach the pooled source;
				// only c3p0 pools are destroyed.
				if (ds instanceof DataSourceWrapper) {
					ds = ((DataSourceWrapper) ds).getTargetDataSource();
				}
				if (ds instanceof UnconfirmedDataSource) {
					ds = ((UnconfirmedDataSource) ds).getTargetDataSource();
				}
				if (ds instanceof C3P0DataSourceProvider.DataSourceProxy) {
					ds = ((C3P0DataSourceProvider.DataSourceProxy) ds).getTargetDataSource();
				}
				if (ds instanceof ComboPooledDataSource) {
					logger.debug("destory c3p0 datasource.");
					DataSources.destroy(ds);
				}
			} catch (Throwable e) {
				logger.error("destroy datasource. ", e);
			}
		}
	}
}
