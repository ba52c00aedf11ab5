package com.allavan.common.connection.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.common.connection.mbean.DataSourceConfigModel.C3p0DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.DataSourceItem;
import com.allavan.common.connection.mbean.DataSourceConfigModel.JndiDataSourceItem;
import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Group;
import com.allavan.infra.config.Configuration.Module;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.CryptoUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.peldelia.common.connection.impl.datasource.ext.ExceptionDataSource;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.common.connection.datasource.C3P0DataSourceProvider.DataSourceProxy;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;
import com.peldelia.ext.common.connection.datasource.DataSourceFactory;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.springframework.core.Constants;
import org.springframework.transaction.TransactionDefinition;

/**
 * 数据库资源配置处理器
 */
public class DataSourceConfigHandler extends AbstractConfigurationHandler<DataSourceConfigModel> {

    private static Logger logger = TraceLoggerFactory.getLogger(DataSourceConfigHandler.class);

    private static Constants constants = new Constants(TransactionDefinition.class);

    private static final String PASSWORD_PREFIX = "{3DES}";

    public DataSourceConfigHandler(Configuration[] configs) {
        super(configs);
    }

    public DataSourceConfigHandler(String[] fileLoactions) {
        super(fileLoactions);
    }

    /**
     * Registers every item in DataSourceCache under its group name. A failed creation is cached as
     * an ExceptionDataSource instead of aborting the loop, so the remaining sources still load.
     */
    public void toLoad(DataSourceConfigModel model) {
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

                // The unit-test system property skips the JNDI prefixing so names stay as
                // configured.
                if (!"true".equals(System.getProperty("com.peldelia.inner.flag.uinttest"))) {
                    // For example, on JBoss "jdbc/ds" becomes "java:jdbc/ds", and on Tomcat it
                    // becomes "java:comp/env/jdbc/ds". Names already carrying the prefix are left
                    // unchanged.
                    if ("jboss".equals(ServerContext.getInstance().getAppServerType()) && jndiName != null
                            && !jndiName.startsWith("java:"))
                        jndiName = "java:" + jndiName;
                    if ("tomcat".equals(ServerContext.getInstance().getAppServerType()) && jndiName != null
                            && !jndiName.startsWith("java:comp/env/"))
                        jndiName = "java:comp/env/" + jndiName;
                    jndiItem.setJndiName(jndiName);
                }
            }

            DataSource dataSource = null;
            try {
                // Throwable is caught so that errors as well as checked exceptions become a
                // RuntimeException held by the placeholder data source.
                dataSource = DataSourceFactory.getDataSource(item);
            } catch (Throwable e) {
                if (e instanceof RuntimeException) {
                    dataSource = new ExceptionDataSource((RuntimeException) e);
                } else {
                    dataSource = new ExceptionDataSource(new RuntimeException(e));
                }

            }
            DataSourceCache.putDataSource(dataSourceName, dataSource);
           
            DataSourceWrapper dataSourceWrapper = null;
            try {
              // The cast assumes the cache hands back a DataSourceWrapper for every name.
              dataSourceWrapper  = (DataSourceWrapper)DataSourceCache.getDataSource(dataSourceName);
            } catch (EOSRuntimeException e) {
                // Only this one error code is tolerated; any other EOSRuntimeException propagates
                // and stops the load.
                if (ExceptionConstant.NO_L7E_13102002.equals(e.getCode())) {
                    // 数据源未能注册时只记录警告并跳过
                    logger.warn(e);
                    continue;
                }
                throw e;
            }
            // 设置数据源断开后的重连次数
            if (dataSourceWrapper != null) {
                dataSourceWrapper.setRetryConnectCount(item.getRetryConnectCount());
                dataSourceWrapper.setTestConnectSql(item.getTestConnectSql());
            }
            String transactionIsolation = item.getIsolation();
            if (transactionIsolation != null) {
                try {
                    // The isolation is given as a TransactionDefinition constant name, e.g.
                    // "ISOLATION_READ_COMMITTED" maps to 2. An unknown name is logged and the data
                    // source is still kept.
                    DataSourceCache.putTransactionIsolation(dataSourceName, constants.asNumber(transactionIsolation)
                            .intValue());
                } catch (Exception e) {
                    logger.error("set datasource isolation has error!", e);
                }
            }
        }
        // A missing "default" source is only warned about, not treated as an error.
        if (!hasDefaultDataSource) {
            logger.warn("cannot find DataSource with name 'default'");
        }
    }

    /**
     * Each group of the first module becomes one item. A group with Jndi-Name is a JNDI item; any
     * other group is a c3p0 item.
     */
    public DataSourceConfigModel toModel(Module[] modules) {
        long begin = System.currentTimeMillis();
        logger.debug("DataSourceConfigHandler toModel begin.");

        Module module = modules[0];

        DataSourceConfigModel model = new DataSourceConfigModel();
        Map<String, Group> groups = module.getGroups();
        boolean isNeedReSavePassword = false;
        for (Entry<String, Group> entry : groups.entrySet()) {
            String dataSourceName = entry.getKey();

            if (logger.isDebugEnabled()) {
                logger.debug("datasource group with name '" + dataSourceName + "' to model");
            }

            com.allavan.infra.config.Configuration.Group dataSourceConfig = entry.getValue();

            String jndiName = dataSourceConfig.getConfigValue("Jndi-Name");
            String transactionIsolation = dataSourceConfig.getConfigValue("Transaction-Isolation");
            String databaseType = dataSourceConfig.getConfigValue("Database-Type");
            String jdbcType = dataSourceConfig.getConfigValue("Jdbc-Type");
            // A missing or non-numeric Retry-Connect-Count is silently left at -1.
            int retryConnectCount = -1;
            try {
                retryConnectCount = Integer.parseInt(dataSourceConfig.getConfigValue("Retry-Connect-Count"));
            } catch (Exception e) {}
            String testConnectSql = dataSourceConfig.getConfigValue("Test-Connect-Sql");

            if (jndiName != null) {
                JndiDataSourceItem dataSourceItem = new JndiDataSourceItem();
                dataSourceItem.setJndiName(jndiName);
                dataSourceItem.setGroupName(dataSourceName);
                dataSourceItem.setIsolation(transactionIsolation);
                dataSourceItem.setDatabaseType(databaseType);
                dataSourceItem.setRetryConnectCount(retryConnectCount);
                dataSourceItem.setTestConnectSql(testConnectSql);
                model.addItem(dataSourceItem);
            } else {
                C3p0DataSourceItem dataSourceItem = new C3p0DataSourceItem();
                dataSourceItem.setC3p0DriverClass(dataSourceConfig.getConfigValue("C3p0-DriverClass"));
                dataSourceItem.setC3p0Maxpoolsize(dataSourceConfig.getConfigValue("C3p0-MaxPoolSize"));
                dataSourceItem.setC3p0Minpoolsize(dataSourceConfig.getConfigValue("C3p0-MinPoolSize"));
                String password = dataSourceConfig.getConfigValue("C3p0-Password");
                if (password != null && password.length() > 0) {
                    // Stored passwords carry the "{3DES}" prefix followed by ciphertext. A
                    // non-empty value without the prefix is treated as plaintext.
                    if (password.startsWith(PASSWORD_PREFIX)) {
                        password = password.substring(PASSWORD_PREFIX.length());
                        password = CryptoUtil.decrypt(password);
                    } else {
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

                model.addItem(dataSourceItem);
            }
        }
        // 只有数据库的明文才进行加密修改。
        if ( isNeedReSavePassword) {
            // Rewrites the configuration so plaintext passwords are stored encrypted; this means
            // reading the model can also write the file.
            doSave(model);
        }
        logger.debug("DataSourceConfigHandler toModel end.(" + (System.currentTimeMillis() - begin) + ")");
        return model;
    }

    public void toModule(DataSourceConfigModel model, Module[] modules) {
        long begin = System.currentTimeMillis();
        logger.debug("DataSourceConfigHandler toModule begin.");

        Module module = modules[0];

        // Every existing group is removed first, so any data source missing from the model
        // disappears from the configuration.
        String[] groupNames = module.groupNames();
        for (String groupName : groupNames) {
            module.deleteGroup(groupName);
        }

        Collection<DataSourceItem> items = model.getItems().values();
        for (DataSourceItem item : items) {
            String groupName = item.getGroupName();
            module.setValue(groupName, "Transaction-Isolation", item.getIsolation());
            // 设置数据库重连次数
            module.setValue(groupName, "Retry-Connect-Count", String.valueOf(item.getRetryConnectCount()));

            if (item.getTestConnectSql() != null) {
                module.setValue(groupName, "Test-Connect-Sql", String.valueOf(item.getTestConnectSql()));
            }

            if (item instanceof JndiDataSourceItem) {
                JndiDataSourceItem jndiItem = (JndiDataSourceItem) item;
                module.setValue(groupName, "Jndi-Name", jndiItem.getJndiName());
            } else if (item instanceof C3p0DataSourceItem) {
                C3p0DataSourceItem c3p0Item = (C3p0DataSourceItem) item;

                module.setValue(groupName, "C3p0-DriverClass", c3p0Item.getC3p0DriverClass());
                module.setValue(groupName, "C3p0-MaxPoolSize", c3p0Item.getC3p0Maxpoolsize());
                module.setValue(groupName, "C3p0-MinPoolSize", c3p0Item.getC3p0Minpoolsize());
                String password = c3p0Item.getC3p0Password();
                // Mirrors toModel: a non-empty password is encrypted and prefixed. Null or empty
                // passwords are written as they are.
                if (password != null && password.length() > 0) {
                    password = PASSWORD_PREFIX + CryptoUtil.encrypt(password);
                }
                module.setValue(groupName, "C3p0-Password", password);
                module.setValue(groupName, "C3p0-PoolSize", c3p0Item.getC3p0Poolsize());
                module.setValue(groupName, "C3p0-Url", c3p0Item.getC3p0Url());
                module.setValue(groupName, "C3p0-UserName", c3p0Item.getC3p0Username());
                // Database-Type and Jdbc-Type are written only for c3p0 items, while toModel also
                // reads Database-Type for JNDI items.
                module.setValue(groupName, "Database-Type", item.getDatabaseType());
                module.setValue(groupName, "Jdbc-Type", item.getJdbcType());
            }
        }

        logger.debug("DataSourceConfigHandler toModule end.(" + (System.currentTimeMillis() - begin) + ")");
    }

    /**
     * Only c3p0 pools are destroyed and removed, after unwrapping at most one wrapper and one
     * proxy layer. Other data sources stay in the cache. A failure on one pool is logged and the
     * loop moves on to the next.
     */
    public void toUnload() {
        logger.debug("Destory all c3p0 datasource resource.");
        String[] dsNames = DataSourceCache.toAliasArray();
        for (String dsName : dsNames) {
            DataSource ds = DataSourceCache.getDataSource(dsName);
            if (ds instanceof DataSourceWrapper)
                ds = ((DataSourceWrapper) ds).getTargetDataSource();
            if (ds instanceof DataSourceProxy)
                ds = ((DataSourceProxy) ds).getTargetDataSource();
            try {
                if (ds instanceof ComboPooledDataSource) {
                    logger.debug("destory c3p0 datasource.");
                    DataSources.destroy(ds);
                    DataSourceCache.removeDataSource(dsName);
                }
            } catch (Throwable e) {
                logger.error("destroy datasource. ", e);
            }
        }
    }

}
