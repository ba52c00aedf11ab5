/*
 * Holds data source definitions keyed by group name, each being either a JNDI lookup or a C3P0
 * pool, told apart by getType. addItem refuses a name that is already present, while updateItem
 * inserts or replaces. getItem and removeItem look items up by the same key. The key is the item's
 * groupName at the moment of insertion, so renaming an item afterwards leaves it stored under its
 * old name.
 */
package com.allavan.common.connection.mbean;

import com.allavan.common.config.mbean.IConfigModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 数据库连接池配置模型类
 *
 */
public class DataSourceConfigModel implements IConfigModel {

    private static final long serialVersionUID = -1014819188069553563L;

    /**
     * getItems returns this map itself rather than a copy, so entries put through it skip the
     * duplicate check in addItem.
     */
    private Map<String, DataSourceItem> items = new HashMap<String, DataSourceItem>();

    public DataSourceConfigModel() {}

    public Map<String, DataSourceItem> getItems() {
        return items;
    }

    /**
     * For example, adding two items whose groupName is "main" keeps the first and throws
     * IllegalArgumentException for the second. A null groupName is accepted once, since HashMap
     * allows a null key, and is rejected after that.
     */
    public void addItem(DataSourceItem dataSourceItem) {
        if (items.containsKey(dataSourceItem.groupName))
            throw new IllegalArgumentException("the datasource with name '" + dataSourceItem.groupName
                    + "' has been existed!");
        this.items.put(dataSourceItem.groupName, dataSourceItem);
    }

    /**
     * No duplicate check is made: an item with an existing name replaces the stored one, and an
     * item with a new name is simply added.
     */
    public void updateItem(DataSourceItem dataSourceItem) {
        this.items.put(dataSourceItem.groupName, dataSourceItem);
    }

    /**
     * Returns null when no item is stored under the name.
     */
    public DataSourceItem getItem(String groupName) {
        return items.get(groupName);
    }

    /**
     * Removing a name that is not present changes nothing.
     */
    public void removeItem(String groupName) {
        items.remove(groupName);
    }

    
    
    /**
     * Settings common to both kinds of data source. Each concrete subclass reports its kind
     * through getType, using the constants below.
     */
    public static abstract class DataSourceItem implements Serializable {

        private static final long serialVersionUID = -6357537037819539836L;

        private String isolation;

        private String groupName;

        private String databaseType;

        private String jdbcType;
        // 默认值为-1
        private int retryConnectCount = -1;

        private String testConnectSql;

        private String driverEncoding;

        private String dbEncoding;

        /**
         * Values returned by getType: 1 for a C3P0 pool and 2 for a JNDI data source.
         */
        public static final int C3P0_DATASOURCE = 1;

        public static final int JNDI_DATASOURCE = 2;

        public DataSourceItem() {

        }

        public String getIsolation() {
            return isolation;
        }

        public void setIsolation(String isolation) {
            this.isolation = isolation;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public abstract int getType();

        public String getDatabaseType() {
            return databaseType;
        }

        public void setDatabaseType(String databaseType) {
            this.databaseType = databaseType;
        }

        public int getRetryConnectCount() {
            return retryConnectCount;
        }

        public void setRetryConnectCount(int retryConnectCount) {
            this.retryConnectCount = retryConnectCount;
        }

        public String getTestConnectSql() {
            return testConnectSql;
        }

        public void setTestConnectSql(String testConnectSql) {
            this.testConnectSql = testConnectSql;
        }

        public String getJdbcType() {
            return jdbcType;
        }

        public void setJdbcType(String jdbcType) {
            this.jdbcType = jdbcType;
        }

        public String getDriverEncoding() {
            return driverEncoding;
        }

        public void setDriverEncoding(String driverEncoding) {
            this.driverEncoding = driverEncoding;
        }

        public String getDbEncoding() {
            return dbEncoding;
        }

        public void setDbEncoding(String dbEncoding) {
            this.dbEncoding = dbEncoding;
        }
    }

    /**
     * Data source obtained by JNDI name; getType always returns JNDI_DATASOURCE.
     */
    public static class JndiDataSourceItem extends DataSourceItem {

        private static final long serialVersionUID = -3381723075138601527L;

        private String jndiName;



        public String getJndiName() {
            return jndiName;
        }

        public void setJndiName(String jndiName) {
            this.jndiName = jndiName;
        }

        public int getType() {
            return DataSourceItem.JNDI_DATASOURCE;
        }

    }

    /**
     * Data source defined by a driver class, URL, credentials and pool sizes for a C3P0 pool;
     * getType always returns C3P0_DATASOURCE.
     */
    public static class C3p0DataSourceItem extends DataSourceItem {

        private static final long serialVersionUID = 6160076666268567105L;

        private String c3p0_driverClass;

        private String c3p0_url;

        private String c3p0_username;

        private String c3p0_password;

        /**
         * Pool sizes are held as text and are not checked here, so a value like "ten" is stored as
         * given.
         */
        private String c3p0_poolsize;

        private String c3p0_maxpoolsize;

        private String c3p0_minpoolsize;

        public C3p0DataSourceItem() {

        }

        public String getC3p0DriverClass() {
            return c3p0_driverClass;
        }

        public void setC3p0DriverClass(String driverClass) {
            c3p0_driverClass = driverClass;
        }

        public String getC3p0Url() {
            return c3p0_url;
        }

        public void setC3p0Url(String c3p0_url) {
            this.c3p0_url = c3p0_url;
        }

        public String getC3p0Username() {
            return c3p0_username;
        }

        public void setC3p0Username(String c3p0_username) {
            this.c3p0_username = c3p0_username;
        }

        public String getC3p0Password() {
            return c3p0_password;
        }

        public void setC3p0Password(String c3p0_password) {
            this.c3p0_password = c3p0_password;
        }

        public String getC3p0Poolsize() {
            return c3p0_poolsize;
        }

        public void setC3p0Poolsize(String c3p0_poolsize) {
            this.c3p0_poolsize = c3p0_poolsize;
        }

        public String getC3p0Maxpoolsize() {
            return c3p0_maxpoolsize;
        }

        public void setC3p0Maxpoolsize(String c3p0_maxpoolsize) {
            this.c3p0_maxpoolsize = c3p0_maxpoolsize;
        }

        public String getC3p0Minpoolsize() {
            return c3p0_minpoolsize;
        }

        public void setC3p0Minpoolsize(String c3p0_minpoolsize) {
            this.c3p0_minpoolsize = c3p0_minpoolsize;
        }

        public int getType() {
            return DataSourceItem.C3P0_DATASOURCE;
        }

    }
}
