package com.peldelia.ext.common.connection.datasource;

import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.common.connection.impl.datasource.ext.UnconfirmedDataSource;
import com.peldelia.common.connection.impl.datasource.ext.UnlicensedDataSource;
import com.peldelia.ext.common.connection.ExceptionConstant;
import com.peldelia.ext.infra.connection.DataSourceWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 运行期的数据源缓存: one {@link DataSourceWrapper} per name, and the transaction isolation of
 * each name.
 */
public final class DataSourceCache {

	/**
	 * ConcurrentHashMap takes no null keys, so putting or removing a null name throws
	 * NullPointerException; only the getters check for null first.
	 */
	private static Map<String, DataSourceWrapper> dataSources = new ConcurrentHashMap<String, DataSourceWrapper>();

	private static Map<String, Integer> isolations = new ConcurrentHashMap<String, Integer>();

	private DataSourceCache() {
	}

	/**
	 * Registers the data source under the name, wrapped in one DataSourceWrapper (a wrapper is
	 * kept as it is). A data source of the same name is replaced.
	 */
	public static void putDataSource(String name, DataSource dataSource) {
		DataSourceWrapper wrapper;
		// A wrapper is stored as it is, even under a name other than its own.
		if (dataSource instanceof DataSourceWrapper) {
			wrapper = (DataSourceWrapper) dataSource;
		} else {
			wrapper = new DataSourceWrapper(name, dataSource);
		}
		dataSources.put(name, wrapper);
	}

	/**
	 * Gets the wrapper registered under the name, null if none. An unconfirmed data source is
	 * confirmed first; when it has no licence the 13102002 exception is thrown.
	 */
	public static DataSource getDataSource(String name) {
		if (name == null) {
			return null;
		}
		DataSourceWrapper wrapper = dataSources.get(name);
		if (wrapper == null) {
			return null;
		}
		if (wrapper.getTargetDataSource() instanceof UnconfirmedDataSource) {
			UnconfirmedDataSource unconfirmed = (UnconfirmedDataSource) wrapper.getTargetDataSource();
			// The wrapper keeps the UnconfirmedDataSource as its target, so this check runs on
			// every call.
			unconfirmed.confirm();
			if (unconfirmed.getTargetDataSource() instanceof UnlicensedDataSource) {
				throw new EOSRuntimeException(ExceptionConstant.NO_L7E_13102002, name);
			}
		}
		return wrapper;
	}

	/**
	 * Removes the name, without confirming its data source.
	 * 
	 * @return the wrapper that was registered under the name, null if none
	 */
	public static DataSource removeDataSource(String name) {
		// The isolation of the name goes with its data source.
		isolations.remove(name);
		return dataSources.remove(name);
	}

	public static String[] toAliasArray() {
		// A snapshot of the names at this moment, in no defined order.
		return dataSources.keySet().toArray(new String[0]);
	}

	public static void putTransactionIsolation(String name, int isolation) {
		// Kept even for a name with no data source registered.
		isolations.put(name, isolation);
	}

	/**
	 * @return the isolation put for the name, -1 if none
	 */
	public static int getTransactionIsolation(String name) {
		if (name == null) {
			return -1;
		}
		Integer isolation = isolations.get(name);
		return isolation == null ? -1 : isolation.intValue();
	}
}
