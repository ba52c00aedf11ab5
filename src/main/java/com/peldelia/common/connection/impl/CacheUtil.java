package com.peldelia.common.connection.impl;

import com.allavan.common.cache.CacheFactory;
import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.ICache;
import com.allavan.common.connection.mbean.ConnectionStatBean;
import com.allavan.common.connection.mbean.ResultSetStatBean;
import com.allavan.common.connection.mbean.SqlExecutedFrequencyStatBean;
import com.allavan.common.connection.mbean.SqlExecutedTimeStatBean;
import com.allavan.common.connection.mbean.StatementStatBean;

import java.util.Set;

/**
 * Monitoring data lives in a two-level cache: the root cache maps each data source name to its own
 * cache, which in turn holds one sub-cache per kind (connection, statement, resultset, frequency,
 * execution).
 */
public class CacheUtil {
	private static ICache cache = null;
	private static final String ROOT_CACHE_NAME = "ConnectionMonitor";
	static{
		CacheProperty cacheConfig = CacheProperty.newLocalCacheProperty(ROOT_CACHE_NAME);
		cache = CacheFactory.getInstance().createCache(cacheConfig);
	}
	/**
	 * 添加一个连接，若已存在，则修改
	 * @param statBean 连接统计
	 */
	public static void addConnection(ConnectionStatBean statBean){
		String dsName = statBean.getDataSourceName();
		// Beans with a null id are dropped without error, since the id is the cache key.
		if(statBean.getId() != null)
			getConnectionCache(dsName, true).put(statBean.getId(), statBean);
	}
	/**
	 * 计算最大连接数
	 * @param dsName 数据源名称
	 */
	public static void calculateMaxConnectCount(String dsName){
		// The "_maxConnection" entry shares the data source cache with the sub-caches, so it can
		// never clash with a name built as dsName plus a suffix.
		Integer count = (Integer)getDataSourceCache(dsName).get("_maxConnection");
		// The first call records 1 rather than counting, so the caller is expected to have just
		// added one connection.
		if(count == null){
			getDataSourceCache(dsName).put("_maxConnection", new Integer(1));
		}else{
			// Later calls keep the high-water mark: with a stored 3 and 5 live entries it becomes
			// 5, and with 2 live entries it stays 3.
			int activityConnCount = getConnectionCache(dsName,true).size();
			if(count.intValue() < activityConnCount)
				getDataSourceCache(dsName).put("_maxConnection", activityConnCount);
		}
	}
	/**
	 * 获得指定数据源的最大连接数
	 * @param dsName 数据源名称
	 * @return 数据源的最大连接数
	 */
	public static int getMaxConnectCount(String dsName){
		ICache dsCache = getDataSourceCache(dsName);
		if(dsCache == null)
			return 0;
		Integer count = (Integer)dsCache.get("_maxConnection");
		return count == null? 0 : count;
	}
	/**
	 * 获得指定的连接统计信息
	 * @param dsName	数据源名称
	 * @param id	相应Connection对象的id
	 * @return 指定的连接统计信息
	 */
	public static ConnectionStatBean getConnection(String dsName, String id){
		// Reads never create caches, so asking about an unknown data source returns null instead
		// of leaving empty caches behind.
		ICache cache = getConnectionCache(dsName, false);
		if(cache == null)
			return null;
		return (ConnectionStatBean)cache.get(id);
	}
	/**
	 * 从统计中删除指定连接,返回被删除的数据统计
	 * @param dsName	数据源名称
	 * @param id	相应Connection对象的id
	 */
	public static ConnectionStatBean removeConnection(String dsName, String id){
		ICache cache = getConnectionCache(dsName, false);
		if(cache == null)
			return null;
		return (ConnectionStatBean)cache.remove(id);
	}

	/**
	 * 添加一个语句，若已存在，则修改
	 * @param statBean 语句统计
	 */
	public static void addStatement(StatementStatBean statBean){
		String dsName = statBean.getDataSourceName();
		if(statBean.getId() != null)
			getStatementCache(dsName, true).put(statBean.getId(), statBean);
	}
	/**
	 * 获得指定的语句统计信息
	 * @param dsName	数据源名称
	 * @param id	相应Statement对象的id
	 * @return 指定的语句统计信息
	 */
	public static StatementStatBean getStatement(String dsName, String id){
		ICache cache = getStatementCache(dsName, false);
		if(cache == null)
			return null;
		return (StatementStatBean)cache.get(id);
	}
	/**
	 * 从统计中删除指定语句,返回被删除的数据统计
	 * @param dsName	数据源名称
	 * @param id	相应Statement对象的id
	 */
	public static StatementStatBean removeStatement(String dsName, String id){
		ICache cache = getStatementCache(dsName, false);
		if(cache == null)
			return null;
		return (StatementStatBean)cache.remove(id);
	}
	
	/**
	 * 添加一个结果集，若已存在，则修改
	 * @param statBean 结果集统计
	 */
	public static void addResultSet(ResultSetStatBean statBean){
		String dsName = statBean.getDataSourceName();
		if(statBean.getId() != null)
			getResultSetCache(dsName, true).put(statBean.getId(), statBean);
	}
	/**
	 * 获得指定的结果集统计信息
	 * @param dsName	数据源名称
	 * @param id	相应ResultSet对象的id
	 * @return 指定的结果集统计信息
	 */
	public static ResultSetStatBean getResultSet(String dsName, String id){
		ICache cache = getResultSetCache(dsName, false);
		if(cache == null)
			return null;
		return (ResultSetStatBean)cache.get(id);
	}
	/**
	 * 从统计中删除指定结果集,返回被删除的数据统计
	 * @param dsName	数据源名称
	 * @param id	相应ResultSet对象的id
	 */
	public static ResultSetStatBean removeResultSet(String dsName, String id){
		ICache cache = getResultSetCache(dsName, false);
		if(cache == null)
			return null;
		return (ResultSetStatBean)cache.remove(id);
	}
	/**
	 * 获得数据源名称列表
	 * @return 数据源名称列表
	 */
	public static String[] getDSNames(){
		// Returns an empty array rather than null when nothing has been recorded yet.
		if(cache == null || cache.isEmpty())
			return new String[0];
		Set<String> keys = cache.keySet();
		String[] dsNames = new String[keys.size()];
		int i = 0;
		for(String key : keys){
			dsNames[i] = key;
			i ++;
		}
		return dsNames;
	}
	
	/**
	 * 添加一个sql执行频率统计
	 * @param statBean sql执行频率统计
	 */
	public static void addFrequency(SqlExecutedFrequencyStatBean statBean){
		String dsName = statBean.getDataSourceName();
		// SQL text is the key here, so each distinct statement string keeps one bean and a later
		// add for the same SQL replaces it.
		if(statBean.getSql() != null)
			getFrequencyCache(dsName, true).put(statBean.getSql(), statBean);
	}
	/**
	 * 获得一个sql执行频率统计
	 * @param dsName 数据源名称
	 * @param sql sql语句
	 * @return sql执行频率统计
	 */
	public static SqlExecutedFrequencyStatBean getFrequency(String dsName, String sql){
		ICache cache = getFrequencyCache(dsName, false);
		if(cache == null)
			return null;
		return (SqlExecutedFrequencyStatBean)cache.get(sql);
	}
	
	/**
	 * 添加一个sql执行时间统计
	 * @param statBean sql执行时间统计
	 */
	public static void addExecution(SqlExecutedTimeStatBean statBean){
		String dsName = statBean.getDataSourceName();
		if(statBean.getSql() != null)
			getExecutionCache(dsName, true).put(statBean.getSql(), statBean);
	}
	/**
	 * 获得一个sql执行时间统计
	 * @param dsName 数据源名称
	 * @param sql sql语句
	 * @return sql执行时间统计
	 */
	public static SqlExecutedTimeStatBean getExecution(String dsName, String sql){
		ICache cache = getExecutionCache(dsName, false);
		if(cache == null)
			return null;
		return (SqlExecutedTimeStatBean)cache.get(sql);
	}

	/**
	 * 创建cache
	 * @param cacheName	cache名称
	 * @return cache
	 */
	public synchronized static ICache createCache(String cacheName){
		ICache result = CacheFactory.getInstance().findCache(cacheName);
		if(result != null)
			return result;
		return CacheFactory.getInstance().createCache(CacheProperty.newLocalCacheProperty(cacheName));
	}
	
	/**
	 * When the data source cache exists, a missing sub-cache is always created, whatever
	 * autoCreate says; autoCreate only controls creation of the data source level.
	 */
	private static ICache getCache(String dsName, String cacheName, boolean autoCreate){
		ICache dsCache = getDataSourceCache(dsName, autoCreate);
		if(dsCache == null)
			return null;
		ICache cache = (ICache)dsCache.get(cacheName);
		if(cache == null){
			// Sub-cache names carry the data source name, e.g. "ds1_connection", so they stay
			// distinct in the factory's global namespace.
			cache = createCache(cacheName);
			dsCache.put(cacheName, cache);
		}
		return cache;
	}
	
	/**
	 * 获得数据源cache
	 * @param dsName
	 * @return 数据源cache
	 */
	public static ICache getDataSourceCache(String dsName){
		return getDataSourceCache(dsName,false);
	}
	/**
	 * 获得数据源cache
	 * @param dsName
	 * @param autoCreate 
	 * @return 数据源cache
	 */
	public static ICache getDataSourceCache(String dsName, boolean autoCreate){
		// The root cache is always present, because the static initializer and clearAllCache both
		// create it.
		ICache dsCache = (ICache)cache.get(dsName);
		if(dsCache == null && autoCreate){
			dsCache = createCache(dsName);
			cache.put(dsName, dsCache);
		}
		return dsCache;
	}
	
	/**
	 * 获得Connection统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @return Connection统计Cache
	 */
	public static ICache getConnectionCache(String dsName){
		return getConnectionCache(dsName, false);
	}
	/**
	 * 获得Connection统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @param autoCreate	无法时否创建
	 * @return Connection统计Cache
	 */
	public static ICache getConnectionCache(String dsName, boolean autoCreate){
		return getCache(dsName, dsName + "_connection", autoCreate);
	}
	
	/**
	 * 获得Statement统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @return Statement统计Cache
	 */
	public static ICache getStatementCache(String dsName){
		return getStatementCache(dsName, false);
	}
	/**
	 * 获得Statement统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @param autoCreate	无法时否创建
	 * @return Statement统计Cache
	 */
	public static ICache getStatementCache(String dsName, boolean autoCreate){
		return getCache(dsName, dsName + "_statement", autoCreate);
	}
	
	/**
	 * 获得ResultSet统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @return ResultSet统计Cache
	 */
	public static ICache getResultSetCache(String dsName){
		return getResultSetCache(dsName, false);
	}
	/**
	 * 获得ResultSet统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @param autoCreate	无法时否创建
	 * @return ResultSet统计Cache
	 */
	public static ICache getResultSetCache(String dsName, boolean autoCreate){
		return getCache(dsName, dsName + "_resultset", autoCreate);
	}

	/**
	 * 获得sql执行频率统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @return sql执行频率统计Cache
	 */
	public static ICache getFrequencyCache(String dsName){
		return getFrequencyCache(dsName, false);
	}
	/**
	 * 获得sql执行频率统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @param autoCreate	无法时否创建
	 * @return sql执行频率统计Cache
	 */
	public static ICache getFrequencyCache(String dsName, boolean autoCreate){
		return getCache(dsName, dsName + "_frequency", autoCreate);
	}

	/**
	 * 获得sql执行时间统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @return sql执行时间统计Cache
	 */
	public static ICache getExecutionCache(String dsName){
		return getExecutionCache(dsName, false);
	}
	/**
	 * 获得sql执行时间统计Cache，
	 *  在创建后，需显式的调用CacheFactory.getInstance().destroyCache(cache);进行销毁
	 * @param dsName	数据源名称
	 * @param autoCreate	无法时否创建
	 * @return sql执行时间统计Cache
	 */
	public static ICache getExecutionCache(String dsName, boolean autoCreate){
		return getCache(dsName, dsName + "_execution", autoCreate);
	}
	
	/**
	 * 清除cache中收集的所有监控信息
	 * @param cacheName cache名称
	 */
	public static void clearCache(String cacheName){
		CacheFactory.getInstance().destroyCache(cacheName);
	}
	/**
	 * 清除cache中收集的所有监控信息
	 */
	public static void clearAllCache(){
		// Names are read before anything is destroyed, because destroying the root cache would
		// lose the list of data sources.
		String[] dsNames = getDSNames();
		for(String dsName : dsNames){
			// These suffixes must match those used by the getXxxCache methods, or some caches will
			// survive a clear.
			CacheFactory.getInstance().destroyCache(dsName + "_resultset");
			CacheFactory.getInstance().destroyCache(dsName + "_statement");
			CacheFactory.getInstance().destroyCache(dsName + "_connection");
			CacheFactory.getInstance().destroyCache(dsName + "_execution");
			CacheFactory.getInstance().destroyCache(dsName + "_frequency");
			CacheFactory.getInstance().destroyCache(dsName);
		}
		CacheFactory.getInstance().destroyCache(ROOT_CACHE_NAME);
		// The root cache is created again so that later calls never find a null cache.
		cache = CacheFactory.getInstance().createCache(CacheProperty.newLocalCacheProperty(ROOT_CACHE_NAME));
	}
}
