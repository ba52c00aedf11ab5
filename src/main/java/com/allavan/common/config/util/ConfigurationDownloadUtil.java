/*
 * Holds the fixed type names used as zip file prefixes. getRealTypeName maps any spelling that
 * matches when case is ignored, such as "APPSCONFIG", to its canonical form and rejects anything
 * else with IllegalArgumentException.
 */
package com.allavan.common.config.util;

import com.allavan.system.utility.StringUtil;

public class ConfigurationDownloadUtil {
	public static String getAppsConfigType(){
		return "appsConfig";
	}

	public static String getwebServerType(){
		return "webServerConfig";
	}

	public static String getRealTypeName(String typeName){
		if(StringUtil.equalsIgnoreCase(getAppsConfigType(), typeName)){
			return getAppsConfigType();
		} else if(StringUtil.equalsIgnoreCase(getwebServerType(), typeName)){
			return getwebServerType();
		} else {
			throw new IllegalArgumentException("Unexpected parameter of typeName:" + typeName);
		}
	}
}
