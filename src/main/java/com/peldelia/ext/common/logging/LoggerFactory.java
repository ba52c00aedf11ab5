/*
 * Hands out shared system loggers and engine loggers for the runtime's subsystems. Each system
 * logger wraps a logger fetched from LoggerRegister by name and is tagged with the one-letter type
 * that SysLogger writes into every line. These wrappers are built once, during class
 * initialization, and the getters return the same instances on every call. Most engine-logger
 * getters delegate to EngineLoggerHolders, the schedule logger is a single cached instance, and
 * getCurrentEngineLogger builds a fresh one per call.
 */
package com.peldelia.ext.common.logging;

import com.peldelia.common.logging.impl.LoggerInfoHelper;
import com.peldelia.common.logging.impl.LoggerRegister;

public class LoggerFactory {

    /**
     * Private so the class is used only through its static members.
     */
    private LoggerFactory() {
    }

    /**
     * Built during class initialization in declaration order, so each name is resolved against
     * whatever LoggerRegister holds at that moment and this class does not look it up again.
     */
    private static SysLogger PAGEFLOW_SYSLOGGER = getSysLogger("log.sys.pageflow", 'P');

    private static SysLogger LOGICFLOW_SYSLOGGER = getSysLogger("log.sys.logicflow", 'B');

    private static SysLogger JSP_SYSLOGGER = getSysLogger("log.sys.jsp", 'J');

    private static SysLogger SERVICE_SYSLOGGER = getSysLogger("log.sys.service", 'S');

    private static SysLogger SCHEDULE_SYSLOGGER = getSysLogger("log.sys.schedule", 'D');

    private static SysLogger SQL_SYSLOGGER = getSysLogger("log.sys.sql", 'Q');

    private static SysLogger POJO_SYSLOGGER = getSysLogger("log.sys.pojo", 'X');
    
    private static SysLogger WEBSERVICE_SYSLOGGER = getSysLogger("log.sys.webservice", 'W');

    /**
     * 页面流引擎日志名称类型
     */
    public static final String PAGEFLOW_TYPE = "_pageflow";

    /**
     * 业务流引擎日志名称类型
     */
    public static final String BIZLOGIC_TYPE = "_bizlogic";

    /**
     * 服务调用引擎日志类型
     */
    public static final String SERVICE_TYPE = "_service";

    /**
     * 计划任务引擎日志类型
     */
    public static final String SCHEDULE_TYPE = "_schedule";

    /**
     * SQL引擎日志类型
     */
    public static final String SQL_TYPE = "_sql";

    /**
     * 自定义引擎处理日志类型
     */
    public static final String ENGINE_HANDLER_TYPE = "_handler";
    
    /**
     * 上传文件操作日志类型
     */
    public static final String UPLOAD_FILE_TYPE = "_uploadFile";
    
    /**
     * 调用Webservice引擎日志类型
     */
    public static final String INVOKE_WEBSERVICE = "_webservice";

    /**
     * Wraps a new SysLogger around the named logger on every call, so two calls yield distinct
     * wrappers; the type character is copied verbatim into the type field of each formatted line.
     */
    public static SysLogger getSysLogger(String loggerName, char loggerType) {
        return new SysLogger(LoggerRegister.getSysLogger(loggerName), loggerType);
    }

    public static SysLogger getPageflowSysLogger() {
        return PAGEFLOW_SYSLOGGER;
    }

    public static SysLogger getLogicflowSysLogger() {
        return LOGICFLOW_SYSLOGGER;
    }

    public static SysLogger getJSPSysLogger() {
        return JSP_SYSLOGGER;
    }

    public static SysLogger getServiceSysLogger() {
        return SERVICE_SYSLOGGER;
    }

    public static SysLogger getScheduleSysLogger() {
        return SCHEDULE_SYSLOGGER;
    }

    public static SysLogger getSQLSysLogger() {
        return SQL_SYSLOGGER;
    }

    public static SysLogger getPojoSysLogger() {
        return POJO_SYSLOGGER;
    }
    
    public static SysLogger getInvokeWebserviceSysLogger() {
        return WEBSERVICE_SYSLOGGER;
    }

    public static EngineLogger getPageflowCurrentEngineLogger() {
        return EngineLoggerHolders.getPageflowCurrentEngineLogger();
    }

    public static EngineLogger getBizlogicCurrentEngineLogger() {
        return EngineLoggerHolders.getBizlogicCurrentEngineLogger();
    }

    public static EngineLogger getServiceCurrentEngineLogger() {
        return EngineLoggerHolders.getServiceCurrentEngineLogger();
    }
    
    /**
     * Webservice调用的引擎日志
     */
    public static EngineLogger getWebServiceCurrentEngineLogger() {
        return EngineLoggerHolders.getWebServiceCurrentEngineLogger();
    }

    /**
     * Returns one shared instance instead of going through EngineLoggerHolders like the other
     * engine getters.
     */
    public static EngineLogger getScheduleCurrentEngineLogger() {
        return schedulEngineLogger;
    }

    /**
     * Looks up the logger named "engine_trace." + "_schedule", that is "engine_trace._schedule",
     * once when the class is initialized.
     */
    private static EngineLogger schedulEngineLogger = new EngineLogger(LoggerRegister.getEngineLogRepository().getLogger("engine_trace." + SCHEDULE_TYPE), SCHEDULE_TYPE);

    public static EngineLogger getSqlCurrentEngineLogger() {
        return EngineLoggerHolders.getSqlCurrentEngineLogger();
    }

    public static EngineLogger getEngineHandlerCurrentEngineLogger() {
        return EngineLoggerHolders.getEngineHandlerCurrentEngineLogger();
    }

    public static EngineLogger getUploadFileCurrentEngineLogger() {
        return EngineLoggerHolders.getUploadFileCurrentEngineLogger();
    }

    /**
     * Builds a new EngineLogger on every call, resolving the logger name from the type through
     * LoggerInfoHelper; nothing is cached, so each call repeats the repository lookup.
     */
    public static EngineLogger getCurrentEngineLogger(String loggerType) {
        return new EngineLogger(LoggerRegister.getEngineLogRepository().getLogger(LoggerInfoHelper.getEngineLoggerName(loggerType)), loggerType);
    }

}
