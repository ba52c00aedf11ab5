/*
 * Converts between raw configuration modules and a CacheConfigModel of per-cache CacheProperty
 * objects, and applies model changes to CacheConfigParser and CacheFactory. toModel merges all
 * modules and turns each group into a typed property, keeping unrecognized keys as other
 * properties; toModule writes a model back, mostly into modules[0], and drops groups the model no
 * longer holds. Both toModule and toLoad read the "_cacheOperationStatus" entry in a property's
 * other properties: toModule skips caches flagged DELETE, and toLoad unloads, replaces or adds
 * caches by that flag. start registers this handler with the parser and fills it before
 * CacheFactory is touched, while stop destroys caches through CacheFactory.
 */
package com.allavan.common.cache.mbean;

import com.allavan.common.cache.CacheFactory;
import com.allavan.common.cache.CacheProperty;
import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.StringUtil;
import com.peldelia.common.cache.impl.CacheConfigParser;
import com.peldelia.ext.common.cache.BizLogicCacheProperty;
import com.peldelia.ext.common.cache.DataEntityCacheProperty;
import com.peldelia.ext.common.cache.NamingSqlCacheProperty;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 应用级缓存管理Handler类。
 */

public class AppCacheConfigHandler extends AbstractConfigurationHandler<CacheConfigModel> {

    /**
     * One logger shared by all instances; each conversion and lifecycle method logs a begin line
     * and an end line carrying the elapsed milliseconds.
     */
    private static Logger log = TraceLoggerFactory.getLogger(AppCacheConfigHandler.class);
    
    public AppCacheConfigHandler(Configuration[] configs) {
        super(configs);
    }

    public AppCacheConfigHandler(String[] fileLocations) {
        super(fileLocations);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModel(com.allavan.infra.config.Configuration.Module[])
     */
    @Override
    public CacheConfigModel toModel(Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        log.debug("Cache toModel begin.");

        // All modules are merged into one fresh module so that each cache group name is visited
        // once, even when its keys are spread over several modules; how conflicting values are
        // resolved is left to mergeModule.
        Configuration.Module cacheModule = new Configuration.Module();
        for (Configuration.Module module : modules) {
            cacheModule.mergeModule(module);
        }

        CacheConfigModel model = new CacheConfigModel();
        // 每个Group(cacheName)表示一个缓存
        for (String groupName : cacheModule.groupNames()) {
            Configuration.Group cacheGroup = cacheModule.getGroup(groupName);
            CacheProperty cacheProp = null;
            String loadOneBizQName = cacheGroup.getConfigValue("LoadOneBizQName");
            String loadAllBizQName = cacheGroup.getConfigValue("LoadAllBizQName");
            String dataEntityQName = cacheGroup.getConfigValue("DataEntityQName");
            String loadOneSqlID = cacheGroup.getConfigValue("LoadOneSqlID");
            String loadAllSqlID = cacheGroup.getConfigValue("LoadAllSqlID");

            // The cache type is chosen by first match: any BizLogic QName wins over entity and SQL
            // keys. For example, a group with LoadAllBizQName and DataEntityQName both set becomes
            // a BizLogicCacheProperty, and its DataEntityQName is later deleted rather than kept
            // as another property.
            if (StringUtil.isNotNullAndBlank(loadOneBizQName) || StringUtil.isNotNullAndBlank(loadAllBizQName)) {
                // BizLogic类型
                cacheProp = new BizLogicCacheProperty();
                ((BizLogicCacheProperty) cacheProp).setLoadOneBizQName(loadOneBizQName);
                ((BizLogicCacheProperty) cacheProp).setLoadAllBizQName(loadAllBizQName);

                ((BizLogicCacheProperty) cacheProp).setDataType(cacheGroup.getConfigValue("DataType"));

                ((BizLogicCacheProperty) cacheProp).setPrimaryKeys(cacheGroup.getConfigValue("PrimaryKeys"));

            } else {
                // Entity settings take precedence over SQL IDs, so a group with both
                // DataEntityQName and LoadOneSqlID yields a DataEntityCacheProperty.
                if (StringUtil.isNotNullAndBlank(dataEntityQName)) {
                    // Entity类型
                    cacheProp = new DataEntityCacheProperty();
                    ((DataEntityCacheProperty) cacheProp).setDataSourceName(cacheGroup.getConfigValue("DataSourceName"));
                    ((DataEntityCacheProperty) cacheProp).setDataEntityQName(dataEntityQName);
                } else if (StringUtil.isNotNullAndBlank(loadOneSqlID) || StringUtil.isNotNullAndBlank(loadAllSqlID)) {
                    // NamingSqlQuery类型
                    cacheProp = new NamingSqlCacheProperty();
                    ((NamingSqlCacheProperty) cacheProp)
                            .setDataSourceName(cacheGroup.getConfigValue("DataSourceName"));
                    ((NamingSqlCacheProperty) cacheProp).setLoadOneSqlID(loadOneSqlID);
                    ((NamingSqlCacheProperty) cacheProp).setLoadAllSqlID(loadAllSqlID);

                    ((NamingSqlCacheProperty) cacheProp).setPrimaryKeys(cacheGroup.getConfigValue("PrimaryKeys"));
                } else {
                    // With no type-specific key, a plain CacheProperty carries only the common
                    // settings read below.
                    cacheProp = new CacheProperty();
                }
            }

            cacheProp.setCacheName(groupName);
            cacheProp.setCacheProvider(cacheGroup.getConfigValue("CacheProvider"));
            cacheProp.setCacheLoader(cacheGroup.getConfigValue("CacheLoader"));

            // A blank or missing value stays null rather than false, so toModule can tell an unset
            // flag from an explicit one and omit the key. Boolean.parseBoolean accepts only "true"
            // in any case, so "yes" becomes false.
            String IsClustered = cacheGroup.getConfigValue("IsClustered");
            if (StringUtil.isNullOrBlank(IsClustered)) {
                cacheProp.setClustered(null);
            } else {
                cacheProp.setClustered(Boolean.parseBoolean(IsClustered));
            }

            String IsSystemCache = cacheGroup.getConfigValue("IsSystemCache");
            if (StringUtil.isNullOrBlank(IsSystemCache)) {
                cacheProp.setSystemCache(null);
            } else {
                cacheProp.setSystemCache(Boolean.parseBoolean(IsSystemCache));
            }

            String clusterName = cacheGroup.getConfigValue("ClusterName");
            String notifyType = cacheGroup.getConfigValue("NotifyType");
            // A cluster property is built and attached for every cache, clustered or not, so
            // properties produced here always have a non-null getClusterProperty.
            CacheProperty.CacheClusterProperty clusterModel = new CacheProperty.CacheClusterProperty();
            clusterModel.setMcastAddr(cacheGroup.getConfigValue("McastAddr"));
            if (StringUtil.isNotNullAndBlank(clusterName)) {
                clusterModel.setClusterName(clusterName);
            }
            if (StringUtil.isNotNullAndBlank(notifyType)) {
                // Unlike the port values below, this parse is not guarded, so a non-numeric
                // NotifyType propagates a NumberFormatException out of toModel.
                clusterModel.setNotifyType(Integer.parseInt(notifyType));
            }
            // Port and bind settings are read only when the notify type is 1; for other types
            // these keys are still deleted below, so their values are dropped from the model.
            if (clusterModel.getNotifyType() == 1) {
                String port = cacheGroup.getConfigValue("McastPort");
                if (StringUtil.isNotNullAndBlank(port)) {
                    try {
                        // A malformed port is logged and skipped, leaving the cluster property's
                        // own port value in place instead of failing the whole load.
                        clusterModel.setMcastPort(Integer.parseInt(port));
                    } catch (Exception e) {
                        log.warn("[port={0}] is illeagll!", new Object[] { port }, e);
                    }
                }

                String bindAddr = cacheGroup.getConfigValue("BindAddr");
                if (bindAddr == null || bindAddr.trim().length() == 0) {
                    // A blank or whitespace-only BindAddr falls back to the server's local IP, so
                    // a notify-type-1 cache always ends up with a bind address.
                    bindAddr = ServerContext.getInstance().getLocalIP();
                }
                clusterModel.setBindAddr(bindAddr);

                port = cacheGroup.getConfigValue("BindPort");
                if (StringUtil.isNotNullAndBlank(port)) {
                    try {
                        clusterModel.setBindPort(Integer.parseInt(port));
                    } catch (Exception e) {
                        log.warn("[port={0}] is illeagll!", new Object[] { port }, e);
                    }
                }
            }
            cacheProp.setClusterProperty(clusterModel);

            cacheProp.setIsolationLevel(cacheGroup.getConfigValue("IsolationLevel"));

            // Every key consumed above is removed, including keys of types not chosen, so the
            // properties taken next hold only keys this handler does not model. A DataType on an
            // entity cache, for instance, is lost rather than passed on.
            cacheGroup.deleteValue("CacheProvider");
            cacheGroup.deleteValue("CacheLoader");
            cacheGroup.deleteValue("IsSystemCache");
            cacheGroup.deleteValue("ClusterName");
            cacheGroup.deleteValue("IsClustered");
            cacheGroup.deleteValue("McastAddr");
            cacheGroup.deleteValue("McastPort");
            cacheGroup.deleteValue("BindAddr");
            cacheGroup.deleteValue("BindPort");
            cacheGroup.deleteValue("IsolationLevel");
            cacheGroup.deleteValue("LoadOneBizQName");
            cacheGroup.deleteValue("LoadAllBizQName");
            cacheGroup.deleteValue("DataType");
            cacheGroup.deleteValue("DataSourceName");
            cacheGroup.deleteValue("DataEntityQName");
            cacheGroup.deleteValue("PrimaryKeys");
            cacheGroup.deleteValue("LoadOneSqlID");
            cacheGroup.deleteValue("LoadAllSqlID");
            cacheGroup.deleteValue("NotifyType");

            cacheProp.setOtherProperties(cacheGroup.toProperties());

            model.putCacheProperty(cacheProp);
        }

        // Reports the elapsed time of the whole conversion, measured from begin.
        log.debug("Cache toModel end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });

        return model;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModule(java.lang.Object,
     * com.allavan.infra.config.Configuration.Module[])
     */
    @Override
    public void toModule(CacheConfigModel model, Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        log.debug("Cache toModule begin.");

        // With a null model nothing is written or deleted; only the timing lines are logged.
        if (model != null) {
            Set<String> moduleCacheNames = new HashSet<String>();
            // Collects the groups currently in modules[0]; each cache written below is removed
            // from this set, so whatever remains afterwards is stale and gets deleted. modules
            // must therefore have at least one element.
            moduleCacheNames.addAll(Arrays.asList(modules[0].groupNames()));

            for (String cacheName : model.keySet()) {
                CacheProperty cacheProp = model.getCacheProperty(cacheName);
                Object opStatusValue = cacheProp.getOtherProperties().getProperty("_cacheOperationStatus");
                // A DELETE-flagged cache is neither written nor removed from moduleCacheNames, so
                // its existing group is deleted from every module in the final loop.
                if (opStatusValue != null && opStatusValue.equals("DELETE")) {// 缓存被删除，则不往配置文件中写入
                    continue;
                }

                modules[0].addGroup(cacheName);

                if (cacheProp instanceof BizLogicCacheProperty) {
                    modules[0].setValue(cacheName, "LoadOneBizQName",
                            ((BizLogicCacheProperty) cacheProp).getLoadOneBizQName());
                    modules[0].setValue(cacheName, "LoadAllBizQName",
                            ((BizLogicCacheProperty) cacheProp).getLoadAllBizQName());
                    modules[0].setValue(cacheName, "DataType", ((BizLogicCacheProperty) cacheProp).getDataType());

                    modules[0].setValue(cacheName, "PrimaryKeys", ((BizLogicCacheProperty) cacheProp).getPrimaryKeys());

                    // Keys belonging to the other cache types are cleared so that a cache whose
                    // type changed does not keep settings from its old type.
                    modules[0].deleteValue(cacheName, "DataSourceName");
                    modules[0].deleteValue(cacheName, "DataEntityQName");
                    modules[0].deleteValue(cacheName, "LoadOneSqlID");
                    modules[0].deleteValue(cacheName, "LoadAllSqlID");
                } else {
                        // A plain CacheProperty matches neither branch, so its type-specific keys
                        // are left as they are in the module.
                        if (cacheProp instanceof DataEntityCacheProperty) {
                            modules[0].setValue(cacheName, "DataSourceName",
                                    ((DataEntityCacheProperty) cacheProp).getDataSourceName());
                            modules[0].setValue(cacheName, "DataEntityQName",
                                    ((DataEntityCacheProperty) cacheProp).getDataEntityQName());

                            modules[0].deleteValue(cacheName, "LoadOneBizQName");
                            modules[0].deleteValue(cacheName, "LoadAllBizQName");
                            modules[0].deleteValue(cacheName, "DataType");
                            modules[0].deleteValue(cacheName, "PrimaryKeys");
                            modules[0].deleteValue(cacheName, "LoadOneSqlID");
                            modules[0].deleteValue(cacheName, "LoadAllSqlID");
                        } else if (cacheProp instanceof NamingSqlCacheProperty) {
                            modules[0].setValue(cacheName, "DataSourceName",
                                    ((NamingSqlCacheProperty) cacheProp).getDataSourceName());

                            modules[0].setValue(cacheName, "LoadOneSqlID",
                                    ((NamingSqlCacheProperty) cacheProp).getLoadOneSqlID());
                            modules[0].setValue(cacheName, "LoadAllSqlID",
                                    ((NamingSqlCacheProperty) cacheProp).getLoadAllSqlID());

                            modules[0].setValue(cacheName, "PrimaryKeys",
                                    ((NamingSqlCacheProperty) cacheProp).getPrimaryKeys());

                            modules[0].deleteValue(cacheName, "LoadOneBizQName");
                            modules[0].deleteValue(cacheName, "LoadAllBizQName");
                            modules[0].deleteValue(cacheName, "DataType");
                            modules[0].deleteValue(cacheName, "DataEntityQName");
                        }
                }

                // Each optional common setting follows the same rule: a non-null value is written,
                // and null removes the key, matching toModel's use of null for blank values.
                if (cacheProp.getCacheProvider() != null) {
                    modules[0].setValue(cacheName, "CacheProvider", cacheProp.getCacheProvider());
                } else {
                    modules[0].deleteValue(cacheName, "CacheProvider");
                }

                if (cacheProp.getCacheLoader() != null) {
                    modules[0].setValue(cacheName, "CacheLoader", cacheProp.getCacheLoader());
                } else {
                    modules[0].deleteValue(cacheName, "CacheLoader");
                }

                if (cacheProp.getClustered() != null) {
                    modules[0].setValue(cacheName, "IsClustered", String.valueOf(cacheProp.getClustered()));
                } else {
                    modules[0].deleteValue(cacheName, "IsClustered");
                }
                

                if (cacheProp.getSystemCache() != null) {
                    modules[0].setValue(cacheName, "IsSystemCache", String.valueOf(cacheProp.getSystemCache()));
                } else {
                    modules[0].deleteValue(cacheName, "IsSystemCache");
                }
                
                // The cluster branch is skipped only for properties whose cluster property is
                // null; ones built by toModel always have one.
                CacheProperty.CacheClusterProperty clusterProp = cacheProp.getClusterProperty();
                if (clusterProp != null) {
                    // NotifyType is written only for caches explicitly marked clustered; null or
                    // false removes it, so a later toModel falls back to the cluster property's
                    // own notify type.
                    if (cacheProp.getClustered() != null && cacheProp.getClustered() == true) {
                        modules[0].setValue(cacheName, "NotifyType", String.valueOf(clusterProp.getNotifyType()));
                    } else {
                        modules[0].deleteValue(cacheName, "NotifyType");
                    }

                    if (clusterProp.getClusterName() != null) {
                        modules[0].setValue(cacheName, "ClusterName", clusterProp.getClusterName());
                    } else {
                        modules[0].deleteValue(cacheName, "ClusterName");
                    }
                    if (clusterProp.getMcastAddr() != null) {
                        modules[0].setValue(cacheName, "McastAddr", clusterProp.getMcastAddr());
                    } else {
                        modules[0].deleteValue(cacheName, "McastAddr");
                    }
                    // A port of 0 counts as unset and removes the key.
                    if (clusterProp.getMcastPort() != 0) {
                        modules[0].setValue(cacheName, "McastPort", String.valueOf(clusterProp.getMcastPort()));
                    } else {
                        modules[0].deleteValue(cacheName, "McastPort");
                    }

                    // Bind settings are only ever deleted here, never written back, so after
                    // saving, a later toModel rebuilds BindAddr from the local IP. With an
                    // override module present, the deletion targets modules[1] instead of
                    // modules[0].
                    int i = 0;
                    if (modules.length > 1) {
                        // 配置路由为：project/cacheName.config，故此BindAddr和BindPort使用Override方式；
                        i = 1;
                    }
                    modules[i].deleteValue(cacheName, "BindAddr");
                    modules[i].deleteValue(cacheName, "BindPort");
                }

                if (cacheProp.getIsolationLevel() != null) {
                    modules[0].setValue(cacheName, "IsolationLevel", cacheProp.getIsolationLevel());
                } else {
                    modules[0].deleteValue(cacheName, "IsolationLevel");
                }

                Properties otherProp = cacheProp.getOtherProperties();
                if (otherProp != null) {
                    // Other properties are written as plain string key and value; the status
                    // marker is skipped so it never reaches the configuration. A non-String key or
                    // value would fail the casts with a ClassCastException.
                    for (Map.Entry<Object, Object> entry : otherProp.entrySet()) {
                        if (entry.getKey().equals("_cacheOperationStatus")) {
                            continue;
                        }
                        modules[0].setValue(cacheName, (String) entry.getKey(), (String) entry.getValue());
                    }
                }

                moduleCacheNames.remove(cacheName);
            }
            
            // Stale groups are removed from every module, not just modules[0]. For example, with
            // groups A, B and C on file and a model holding A and a DELETE-flagged B, the set ends
            // as {B, C} and both groups are deleted everywhere.
            for(String cacheName : moduleCacheNames){
                for(Configuration.Module module : modules){
                    module.deleteGroup(cacheName);
                }
            }
        }
        
        log.debug("Cache toModule end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toLoad(java.lang.Object)
     */
    @Override
    public void toLoad(CacheConfigModel model) {
        // A null model is ignored.
        if (model == null) {
            return;
        }
        for (String cacheName : model.keySet()) {
            CacheProperty cacheProp = model.getCacheProperty(cacheName);

            // Only caches carrying an operation status are acted on; those without one are left
            // untouched in the parser and factory.
            Object opStatusValue = cacheProp.getOtherProperties().get("_cacheOperationStatus");
            if (opStatusValue == null) {
                continue;
            }

            String opStatus = (String) opStatusValue;
            // DELETE removes the cache's property from the parser and then destroys the live cache
            // by name.
            if (opStatus.equals("DELETE")) {
                CacheConfigParser.getInstance().unload(cacheProp.getCacheName());
                CacheFactory.getInstance().destroyCache(cacheProp.getCacheName());
            } else if (opStatus.equals("UPDATE")) {
                // UPDATE destroys the running cache before the new property is stored, and the
                // status is stripped first so the parser never holds the marker.
                CacheFactory.getInstance().destroyCache(cacheProp.getCacheName());

                cacheProp.getOtherProperties().remove("_cacheOperationStatus");
                CacheConfigParser.getInstance().putCacheProperty(cacheProp.getCacheName(), cacheProp);
            } else if(opStatus.equals("ADD")){
                //因为使用的同一个对象模型，当做编辑处理，变更数据后，在Configuration.Module[] toModule方法中处理配置文件内容的变更
                cacheProp.getOtherProperties().remove("_cacheOperationStatus");
                // ADD stores the property with the marker stripped but destroys nothing, since
                // there is no running cache to replace.
                CacheConfigParser.getInstance().putCacheProperty(cacheProp.getCacheName(), cacheProp);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toUnload()
     */
    @Override
    public void toUnload() {
    }

    /**
     * start registers this handler with the parser, clears it, and refills it from the model
     * before CacheFactory is first obtained, so the factory reads the new properties. A null model
     * leaves the parser and factory unchanged.
     */
    @Override
    public void start(CacheConfigModel model) {
        long begin = System.currentTimeMillis();
        log.debug("Cache toLoad begin.");

        if (model != null) {
            CacheConfigParser.getInstance().setAppCacheConfigHandler(this);
            
            // The argument-free unload runs before the puts, so the properties stored by the loop
            // below are applied after whatever it discards.
            CacheConfigParser.getInstance().unload();

            for (String cacheName : model.keySet()) {
                CacheConfigParser.getInstance().putCacheProperty(cacheName, model.getCacheProperty(cacheName));
            }
            CacheFactory.getInstance(); // 仅实例化CacheFactory，加载缓存配置
        }
        log.debug("Cache toLoad end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
    }

    /**
     * stop ignores its model argument and calls the factory's argument-free destroyCache, even
     * when the model is null.
     */
    @Override
    public void stop(CacheConfigModel model) {
        long begin = System.currentTimeMillis();
        log.debug("Cache toUnload begin.");

        CacheFactory.getInstance().destroyCache();

        log.debug("Cache toUnload end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
    }
}
