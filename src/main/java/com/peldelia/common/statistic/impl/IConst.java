/*
 * Gathers the fixed names, status strings and numeric limits of the statistics feature in one
 * interface of constants. The open and close strings are the two status values, the Status,
 * Queue-Length and display-name keys name configuration items, and the type names pair with
 * display names for page flows, logic flows, SQL and service calls. The limit of 100000 is the one
 * StatisticControl.pop checks before dropping the oldest pending message.
 */
package com.peldelia.common.statistic.impl;

/**
 * Holds only public static final fields of literal values, so each is a compile-time constant that
 * callers read as IConst.NAME without an instance.
 */
public interface IConst {
    /** 功能模块名 */
    public static final String STATISTIC_MODULE = "Statistic";
    /** 配置组名 */
    public static final String STATISTIC_GROUP = "";
    
    /** 状态的配置项名称 */
    public static final String STATISTIC_CONFIGVALUE_KEY_STATUS = "Status";
    /** 队列长度的配置项名称 */
    public static final String STATISTIC_CONFIGVALUE_KEY_QUEUE_LENGTH = "Queue-Length";
    /** 统计项名称的的配置项名称 */
    public static final String STATISTIC_CONFIGVALUE_KEY_DISPLAY_NAME = "DispalyName";
    
    /** 打开状态 */
    public static final String STATISTIC_STATUS_OPEN = "open";
    /** 关闭状态 */
    public static final String STATISTIC_STATUS_CLOSE = "close";
    /** 默认队列长度 */
    public static final int STATISTIC_DEFAULT_QUEUE_LENGTH = 50;
    /** 默认队列最大长度 */
    public static final int STATISTIC_DEFAULT_QUEUE_MAX_LENGTH = 1000;
    
    /** 加工流程的统计项名称 */
    public static final String STATISTIC_BIZ_NAME = "Bizflow";
    /** 页面流程的统计项名称 */
    public static final String STATISTIC_PAGE_NAME = "Pageflow";
    /** SQL的统计项名称 */
    public static final String STATISTIC_SQL_NAME = "Sql";
    /** 服务调用的统计项名称 */
    public static final String STATISTIC_SERVICE_NAME = "Service";
    /** Web Service调用的统计项名称 */
    public static final String STATISTIC_WEBSERVICE_CALL = "InvokeWebService";
    /** 加工流程的显示的统计项名称 */
    public static final String STATISTIC_BIZ_DISPLAY_NAME = "Logic Flow";
    /** 页面流程的显示的统计项名称 */
    public static final String STATISTIC_PAGE_DISPLAY_NAME = "Page Flow";
    /** SQL的显示的统计项名称 */
    public static final String STATISTIC_SQL_DISPLAY_NAME = "SQL";
    /** 服务调用的显示的统计项名称 */
    public static final String STATISTIC_SERVICE_DISPLAY_NAME = "Service Invocation";
    
    /** 所有消息队列最大长度 */
    public static final int STATISTIC_ALLMESSAGES_LENGTH = 100000;
}
