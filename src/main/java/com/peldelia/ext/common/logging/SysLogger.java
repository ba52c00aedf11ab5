/*
 * Formats bracketed one-line log records for a subsystem and writes them through a wrapped logger.
 * The public entry, exit, exception and perform methods pick a level and an action word and route
 * to one of two private log methods, which skip all work when that level is disabled. Both build
 * the line with the eight-argument formatter, filling context fields either from the current
 * LoggerContext alone or from an explicit qName and time plus that context. The type character
 * fixed at construction marks which subsystem a line belongs to.
 */
package com.peldelia.ext.common.logging;

import com.allavan.system.logging.Logger;
import com.allavan.system.utility.DatetimeUtil;
import com.peldelia.common.logging.impl.LoggerInfoHelper;

import org.apache.log4j.Level;

public class SysLogger {
    /**
     * Passed with every log call as the wrapper's class name, the log4j convention that lets the
     * backend report the real caller instead of a frame inside this class.
     */
    private static final String FQCN = SysLogger.class.getName();

    private Logger eosLogger;

    private char type = ' ';

    protected SysLogger(Logger logger, char type) {
        this.eosLogger = logger;
        this.type = type;
    }

    protected void setLogger(Logger logger) {
        this.eosLogger = logger;
    }

    public String getLoggerName() {
        return eosLogger.getName();
    }

    /**
     * Switches between logging everything and nothing; this method offers no intermediate level.
     */
    public void setSysEnabled(boolean enabled) {
        if (enabled)
            this.eosLogger.setLevel(Level.ALL);
        else
            this.eosLogger.setLevel(Level.OFF);
    }

    /**
     * Tests INFO, so a logger left at a level above INFO reports disabled even though exception
     * records at ERROR may still be written.
     */
    public boolean isSysEnabled() {
        if (this.eosLogger.isLevelEnabled(Level.INFO))
            return true;

        return false;
    }

    /**
     * Passes null, which the formatter turns into an empty message field, so the line ends in [].
     */
    public void entry() {
        entry(null);
    }

    public void entry(String message) {
        log(Level.INFO, "Begin", message);
    }

    public void entry(String qName, String time, String message) {
        log(Level.INFO, "Begin", qName, time, message);
    }

    public void exit() {
        exit(null);
    }

    public void exit(String message) {
        log(Level.INFO, "End", message);
    }

    public void exit(String qName, String time, String message) {
        log(Level.INFO, "End", qName, time, message);
    }

    public void exception(String message) {
        log(Level.ERROR, "Exception", message);
    }

    public void exception(String qName, String time, String message) {
        log(Level.ERROR, "Exception", qName, time, message);
    }

    public void perform(String qName, String time) {
        perform(qName, time, null);
    }

    public void perform(String qName, String time, String message) {
        log(Level.INFO, "Run", qName, time, message);
    }

    /**
     * Places qName in the branch field with no action, time in the alias field, and the current
     * context's QName and action in the caller field; for qName "a.b", time "15" and a context
     * "c.d" with action "save", the fields read [a.b][15][c.d?_eosFlowAction=save].
     */
    private void log(Level level, String action, String qName, String time, String message) {
        // Checking the level first avoids reading the context, the user info and the memory
        // figures for records that would be dropped.
        if (!this.eosLogger.isLevelEnabled(level))
            return;

        // Newlines become single spaces here and null becomes empty, so only carriage returns are
        // left for the formatter's own replacement.
        if (message != null)
            message = message.replace("\n", " ");
        else
            message = "";

        LoggerContext loggerContext = LoggerInfoHelper.getCurrentLoggerContext();
        String logmessage = getFormatSysLoggerMessage(action, this.type, qName, null, time, loggerContext.getContextQName(),
                loggerContext.getContextActionName(), message);
        this.eosLogger.log(level, FQCN, logmessage, null);
    }

    /**
     * Unlike the five-argument variant, every context field comes from the current LoggerContext
     * and the message is passed on unchanged, null included.
     */
    private void log(Level level, String action, String message) {
        if (!this.eosLogger.isLevelEnabled(level))
            return;

        String logmessage = getFormatSysLoggerMessage(action, this.type, message);
        this.eosLogger.log(level, FQCN, logmessage, null);
    }

    /**
     * 日志输出的格式: [时间][envContext][日志类型][操作][分支Qname?action][别名][调用者所在分支Qname?action]
     * [userName][fromIP][tokenID]
     * 
     */
    private static String getFormatSysLoggerMessage(String action, char loggerType, String message) {
        LoggerContext loggerContext = LoggerInfoHelper.getCurrentLoggerContext();
        return getFormatSysLoggerMessage(action, loggerType, loggerContext.getContextQName(), loggerContext.getContextActionName(),
                loggerContext.getContextAliasName(), loggerContext.getContextParentQName(), loggerContext.getContextParentActionName(), message);
    }

    /**
     * 日志输出的格式: [时间][envContext][日志类型][操作][分支Qname?action][别名][调用者所在分支Qname?action]
     * [userName][fromIP][tokenID]
     * 
     */
    private static String getFormatSysLoggerMessage(String action, char loggerType, String contextQName, String contextActionName,
            String contextAliasname, String contextParentQName, String contextParentActionName, String message) {
        // Every field is wrapped in brackets and a null field leaves an empty pair, so the field
        // count stays fixed; a null QName with action "save" still yields [?_eosFlowAction=save].
        // The user fields are read from indices 2, 0 and 1 in that order, so the array must hold
        // at least three entries.
        StringBuffer msgBuffer = new StringBuffer();

        // 时间
        msgBuffer.append("[").append(
                DatetimeUtil.getTimeAsString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS"))
                .append("]");

        // envContext
        msgBuffer.append("[").append(LoggerInfoHelper.getLoggerUniqueID()).append("]");

        // 日志类型：
        // P = 页面流引擎
        // B = 业务流引擎
        // J = JSP页面
        // S = 服务调用
        // D = 计划任务
        // Q = SQL语句
        // X = POJO
        // W = Webservice
        msgBuffer.append("[").append(loggerType).append("]");

        // 操作：
        // Begin
        // End
        // Exception
        // Run
        msgBuffer.append("[").append(action).append("]");

        // 分支Qname?action
        msgBuffer.append("[").append(contextQName == null ? "" : contextQName)
                .append(contextActionName == null ? "" : "?_eosFlowAction=" + contextActionName).append("]");

        // 别名
        msgBuffer.append("[").append(contextAliasname == null ? "" : contextAliasname).append("]");

        // 调用者所在分支Qname?action
        msgBuffer.append("[").append(contextParentQName == null ? "" : contextParentQName)
                .append(contextParentActionName == null ? "" : "?_eosFlowAction=" + contextParentActionName).append("]");

        // 用户信息
        String[] userInfo = LoggerInfoHelper.getCurrentUserInfo();
        // userName
        msgBuffer.append("[").append(userInfo[2]).append("]");
        // fromIP
        msgBuffer.append("[").append(userInfo[0]).append("]");
        // tokenID
        msgBuffer.append("[").append(userInfo[1]).append("]");

        // 内存情况
        Runtime run = Runtime.getRuntime();
        // Shifting right by 10 divides bytes by 1024, so 268435456 total bytes prints as
        // [262144K]; total memory is written before free memory.
        msgBuffer.append("[").append((run.totalMemory() >> 10)).append("K]");
        msgBuffer.append("[").append((run.freeMemory() >> 10)).append("K]");

        // 日志记录信息
        msgBuffer.append("[").append(message == null ? "" : message.replaceAll("\n", "  ").replaceAll("\r", "  ")).append("]");

        // By this point a CRLF pair in the message has become four spaces, since the carriage
        // return and the newline are each replaced by two.
        return msgBuffer.toString();
    }

}
