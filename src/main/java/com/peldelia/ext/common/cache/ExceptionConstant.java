package com.peldelia.ext.common.cache;

/**
 * 缓存的异常码.
 */
public class ExceptionConstant {

	/** 缓存配置解析器创建失败 */
	public static String CACHE_13100007 = "13100007";

	/** 缓存提供者无法创建缓存 */
	public static String CACHE_13100040 = "13100040";

	/** 缓存已经存在 */
	public static String CACHE_13100050 = "13100050";

	/** 缓存加载器无法创建 */
	public static String CACHE_13100060 = "13100060";

	/** 向缓存中放入数据失败 */
	public static String CACHE_13100080 = "13100080";

	/** 移除、清空缓存或取缓存的Key失败 */
	public static String CACHE_13100081 = "13100081";

	/** 缓存的CacheMode不正确 */
	public static String CACHE_13100090 = "13100090";

	/** JBossCache创建失败 */
	public static String CACHE_13100100 = "13100100";

	/** 缓存启动失败 */
	public static String CACHE_13100120 = "13100120";
}
