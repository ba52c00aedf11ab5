package com.allavan.common.distributedcache;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Redis connection settings. The public static strings are configuration key names, not
 * values; instance fields carry the parsed values, seeded with defaults by the constructor.
 */
public class DisCacheConfig {
	//console 配置信息
	public static String MODULE = "DistributeCache";//分布式缓存
	public static String GROUP  = "Redis";//Redis特有的配置
	public static String URL  	= "Url";//Redis服务的url地址
	public static String PASSWORD = "Password";//可选，Redis服务密码，如果不需要则不用配置
	public static String MAXIDLE  = "MaxIdle";//连接池中最大的空闲实例数，默认值为20
	public static String MINIDLE  = "MinIdle";//连接池中最小的空闲实例数，默认值为4
	public static String MAXSIZE  = "MaxSize";//连接池中连接的最大数量，默认值为200
	public static String TIMEOUT  = "Timeout";//超时时间,默认的超时时间为500毫秒
	public static String USEFAILURETIME  = "UseFailureTime";//是否使用缓存设置的了超时时间（即配置的FailureTime是否有效）
	public static String FAILURETIME  = "FailureTime";//超时时间,单位=秒
	
	/* Redis服务器URL列表 */
	private List<String> urls;
	
	/* Redis服务的密码 */
	private String password = null;
	
	/* 连接池中最大的空闲实例数，默认值为20 */
	private int maxIdle;
	
	/* 连接池中最小的空闲实例数，默认值为4 */
	private int minIdle;
	
	/* 连接超时时间,默认的超时时间为500毫秒 */
	private int timeout; 
	
	/* 连接池中连接的最大数量，默认值为200 */
	private int MaxSize;
	
	/* 是否使用缓存设置的了超时时间（即配置的FailureTime是否有效） */
	private boolean userFialureTime;
	
	/* 超时时间,默认一天 */
	private int FialureTime;
	
	/**
	 * Defaults: a single node "localhost" with no port, pool max 200, idle 20/4, timeout 500 ms,
	 * FailureTime 86400 seconds (60*60*24, one day). userFialureTime stays false and password
	 * stays null.
	 */
	public DisCacheConfig()
	{
		// A URL without ":port" gets the default port 6379 in JedisClient.getNodes.
		String hostUrl="localhost";
		List<String> urls=new ArrayList<String>();
		urls.add(hostUrl);
		setUrls(urls);
		setMaxSize(200);
		setMaxIdle(20);
		setMinIdle(4);
		setTimeout(500);
		setFialureTime(60*60*24);
	}

	/**
	 * @return the urls
	 */
	public List<String> getUrls() {
		return urls;
	}

	/**
	 * @param urls the urls to set
	 */
	public void setUrls(List<String> urls) {
		// Stores the caller's list by reference; later changes to that list show through getUrls.
		this.urls = urls;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the maxIdle
	 */
	public int getMaxIdle() {
		return maxIdle;
	}

	/**
	 * @param maxIdle the maxIdle to set
	 */
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	/**
	 * @return the minIdle
	 */
	public int getMinIdle() {
		return minIdle;
	}

	/**
	 * @param minIdle the minIdle to set
	 */
	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the maxSize
	 */
	public int getMaxSize() {
		return MaxSize;
	}

	/**
	 * @param maxSize the maxSize to set
	 */
	public void setMaxSize(int maxSize) {
		MaxSize = maxSize;
	}

	/**
	 * @return the fialureTime
	 */
	public int getFialureTime() {
		return FialureTime;
	}

	/**
	 * @param fialureTime the fialureTime to set
	 */
	public void setFialureTime(int fialureTime) {
		FialureTime = fialureTime;
	}

	/**
	 * @return the userFialureTime
	 */
	public boolean isUserFialureTime() {
		return userFialureTime;
	}

	/**
	 * @param userFialureTime the userFialureTime to set
	 */
	public void setUserFialureTime(boolean userFialureTime) {
		this.userFialureTime = userFialureTime;
	}

	
}
