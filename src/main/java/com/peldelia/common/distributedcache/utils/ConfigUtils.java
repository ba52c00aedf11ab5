/*
 * Builds a DisCacheConfig from the user configuration. It fetches all eight cache settings in one
 * ConfigurationUtil call and copies them into a new DisCacheConfig, turning each value into the
 * type its setter takes. The URL setting is a comma-separated string that becomes a list of
 * trimmed, non-blank addresses.
 */
package com.peldelia.common.distributedcache.utils;

import com.allavan.common.distributedcache.DisCacheConfig;
import com.allavan.foundation.eoscommon.ConfigurationUtil;

import commonj.sdo.DataObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfigUtils {

    public static DisCacheConfig getConfigFromFile() {

        // The array lists consecutive module, group, key triples, eight in all. The returned
        // DataObject is then read by key alone, so a new setting needs its whole triple appended
        // here.
        DataObject config = ConfigurationUtil.getUserConfigMultiValue(new String[] { DisCacheConfig.MODULE,
                DisCacheConfig.GROUP, DisCacheConfig.URL, DisCacheConfig.MODULE, DisCacheConfig.GROUP,
                DisCacheConfig.PASSWORD, DisCacheConfig.MODULE, DisCacheConfig.GROUP, DisCacheConfig.TIMEOUT,
                DisCacheConfig.MODULE, DisCacheConfig.GROUP, DisCacheConfig.MAXSIZE, DisCacheConfig.MODULE,
                DisCacheConfig.GROUP, DisCacheConfig.MAXIDLE, DisCacheConfig.MODULE, DisCacheConfig.GROUP,
                DisCacheConfig.FAILURETIME, DisCacheConfig.MODULE, DisCacheConfig.GROUP,
                DisCacheConfig.USEFAILURETIME, DisCacheConfig.MODULE, DisCacheConfig.GROUP, DisCacheConfig.MINIDLE });

        DisCacheConfig disCacheConfig = new DisCacheConfig();

        // A missing URL setting gives an empty list, which JedisClient rejects with its message.
        String config_url = StringUtils.defaultString(config.getString(DisCacheConfig.URL));
        // For example " a:1, ,b:2 " splits into three pieces. The blank middle piece is dropped
        // and the other two are trimmed to "a:1" and "b:2", so stray spaces and doubled commas
        // never reach the list.
        String[] urls = config_url.split(",");
        List<String> urls_List = new ArrayList<String>();

        for (String url : urls) {
            if (!StringUtils.isBlank(url)) {
                urls_List.add(StringUtils.trim(url));
            }
        }

        disCacheConfig.setUrls(urls_List);

        // Absent or blank numeric keys keep the defaults of DisCacheConfig.
        if (StringUtils.isNotBlank(config.getString(DisCacheConfig.MAXSIZE)))
            disCacheConfig.setMaxSize(config.getInt(DisCacheConfig.MAXSIZE));
        if (StringUtils.isNotBlank(config.getString(DisCacheConfig.MAXIDLE)))
            disCacheConfig.setMaxIdle(config.getInt(DisCacheConfig.MAXIDLE));
        if (StringUtils.isNotBlank(config.getString(DisCacheConfig.MINIDLE)))
            disCacheConfig.setMinIdle(config.getInt(DisCacheConfig.MINIDLE));

        // Unlike the numeric settings, the password and the failure-time switch are copied without
        // a blank check.
        disCacheConfig.setPassword(config.getString(DisCacheConfig.PASSWORD));
        if (StringUtils.isNotBlank(config.getString(DisCacheConfig.TIMEOUT)))
            disCacheConfig.setTimeout(config.getInt(DisCacheConfig.TIMEOUT));
        disCacheConfig.setUserFialureTime(config.getBoolean(DisCacheConfig.USEFAILURETIME));
        if (StringUtils.isNotBlank(config.getString(DisCacheConfig.FAILURETIME)))
            disCacheConfig.setFialureTime(config.getInt(DisCacheConfig.FAILURETIME));

        return disCacheConfig;

    }
}
