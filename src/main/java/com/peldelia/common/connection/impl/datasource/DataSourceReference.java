package com.peldelia.common.connection.impl.datasource;

import com.peldelia.ext.common.connection.datasource.DataSourceCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 数据源引用: the data sources a contribution refers to by alias, as in
 * &lt;ref displayName="test1" name="test" alias="test1"/&gt;.
 */
public final class DataSourceReference {

	/**
	 * Alias used when a caller names only the contribution.
	 */
	private static final String DEFAULT_ALIAS = "default";

	/**
	 * contribution name -> (alias -> data source name)
	 */
	private static Map<String, Map<String, String>> references = new ConcurrentHashMap<String, Map<String, String>>();

	private DataSourceReference() {
	}

	/**
	 * Records that the contribution refers to the data source under the alias.
	 */
	public static void putReference(String contributionName, String dataSourceAlias, String dataSourceName) {
		Map<String, String> refs = references.get(contributionName);
		if (refs == null) {
			refs = new ConcurrentHashMap<String, String>();
			references.put(contributionName, refs);
		}
		// The inner map is created on the first reference of a contribution. Another alias is
		// added to it, and the same alias again replaces its data source name.
		refs.put(dataSourceAlias, dataSourceName);
	}

	/**
	 * @return the name of the data source the contribution refers to under the alias, null if none
	 */
	public static String getDataSourceName(String contributionName, String dataSourceAlias) {
		// A null contribution or alias reads as no reference instead of an error, because
		// ConcurrentHashMap rejects null keys.
		if (contributionName == null || dataSourceAlias == null) {
			return null;
		}
		Map<String, String> refs = references.get(contributionName);
		return refs == null ? null : refs.get(dataSourceAlias);
	}

	/**
	 * @return the data source the contribution refers to under the alias, null if none
	 */
	public static DataSource getDataSource(String contributionName, String dataSourceAlias) {
		// A missing reference passes a null name on to DataSourceCache.
		return DataSourceCache.getDataSource(getDataSourceName(contributionName, dataSourceAlias));
	}

	/**
	 * @return the data source the contribution refers to under the alias "default"
	 */
	public static DataSource getDataSource(String contributionName) {
		return getDataSource(contributionName, DEFAULT_ALIAS);
	}
}
