/*
 * Resolves data sources and their names, either from contribution references or directly from the
 * data source cache. Lookups tied to the current contribution read it from the current data
 * context and fall back to the source named "default" when none is set. A lookup by name also
 * falls back to the default source when the name is not cached, so it returns null only when the
 * default is missing.
 */
package com.allavan.common.connection;

import com.allavan.data.datacontext.DataContextManager;
import com.allavan.runtime.resource.ContributionMetaData;
import com.peldelia.common.connection.impl.datasource.DataSourceReference;
import com.peldelia.ext.common.connection.datasource.DataSourceCache;

import javax.sql.DataSource;

/** 
 * 数据源帮助类.<br/>
 */
public final class DataSourceHelper {

    /**
     * Cache key of the fallback data source, also returned as the referenced name when no
     * contribution is current.
     */
    public static final String DEFAULT_DATASOURCE_NAME = "default";

    /**
     * 获得Contribution对应名称的datasource，比如
     * <ref displayName="test1" name="test" alias="test1"/>
     * 
     * @param contributionName contribution 名称
     * @param dataSourceAlias datasource alias名称
     * 
     * @return 对应的datasource
     * 
     */
    public static DataSource getContributionDataSource(String contributionName, String dataSourceAlias) {
        return DataSourceReference.getDataSource(contributionName, dataSourceAlias);
    }

    /**
     * 根据别名获得当前Contribution的datasource
     * 
     * @param dataSourceAlias datasource别名
     *
     * @return 对应的datasource
     */
    public static DataSource getContributionDataSource(String dataSourceAlias) {
        // Reads the contribution of the current data context. Null metadata means the call happens
        // outside any contribution.
        ContributionMetaData contributionMetaData = DataContextManager.current().getContributionMetaData();
        if (contributionMetaData != null) {
            String contributionName = contributionMetaData.getName();
            // With a current contribution, the result comes only from the reference lookup, and
            // this method does not fall back to the default source.
            return DataSourceReference.getDataSource(contributionName, dataSourceAlias);
        } else {
            // 没有当前Contribution时返回缺省数据源
            return DataSourceCache.getDataSource(DEFAULT_DATASOURCE_NAME);
        }
    }

    /**
     * 获得curent Contribution对应的default datasource
     *
     * @return 对应的datasource
     */
    public static DataSource getContributionDataSource() {
        ContributionMetaData contributionMetaData = DataContextManager.current().getContributionMetaData();
        if (contributionMetaData != null) {
            String contributionName = contributionMetaData.getName();
            return DataSourceReference.getDataSource(contributionName);
        } else {
            // 没有当前Contribution时返回缺省数据源
            return DataSourceCache.getDataSource(DEFAULT_DATASOURCE_NAME);
        }
    }

    /**
     * 根据名字获得datasource，找不到时返回缺省数据源
     *
     * @param dataSourceName datasource名字
     * @return datasource 根据名字获得datasource
     */
    public static DataSource getDataSource(String dataSourceName) {
        DataSource ds = DataSourceCache.getDataSource(dataSourceName);
        if (ds == null) {
            // For example, a name missing from the cache, such as "reports", returns the same
            // object as getDataSource().
            ds = getDataSource();
        }
        return ds;
    }

    /**
     * 获得缺省数据源
     *
     * @return 缺省datasource
     */
    public static DataSource getDataSource() {
        return DataSourceCache.getDataSource(DEFAULT_DATASOURCE_NAME);
    }

    /**
     * 根据contribution名称和datasource别名获得引用的数据源名称
     *
     * @param contributionName contribution 名称
     * @param dataSourceAlias datasource别名
     * @return 数据源名称
     */
    public static String getReferencedDataSourceName(String contributionName, String dataSourceAlias) {
        return DataSourceReference.getDataSourceName(contributionName, dataSourceAlias);
    }

    /**
     * 根据datasource别名获得当前Contribution引用的数据源名称
     * 
     * @param dataSourceAlias datasource别名
     * @return 数据源名称，没有当前Contribution时为缺省数据源名称
     */
    public static String getReferencedDataSourceName(String dataSourceAlias) {
        // Returns a name rather than a source. Outside a contribution it returns "default" even if
        // the alias refers to another source.
        ContributionMetaData context = DataContextManager.current().getContributionMetaData();
        if (context != null) {
            String contributionName = context.getName();
            return getReferencedDataSourceName(contributionName, dataSourceAlias);
        } else {
            return DEFAULT_DATASOURCE_NAME;
        }
    }

    /**
     * 获得所有数据源的别名
     *
     * @return 数据源别名数组
     */
    public static String[] dataSourceNames() {
        // Delegates to the cache's alias list, in whatever order the cache returns it.
        return DataSourceCache.toAliasArray();
    }

}
