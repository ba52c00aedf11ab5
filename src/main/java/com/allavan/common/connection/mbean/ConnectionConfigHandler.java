/*
 * Converts the "Monitor" group of a connection configuration module into a ConnectionConfigModel
 * and back, and turns a loaded model into the connection synchronization setup. toModel parses the
 * group's string values into a fresh model, toModule writes a model's values back under the same
 * keys, and toLoad applies a model. Applying a model stores it in a static field that every
 * instance shares and that getConnectionConfigModel reads, so the last model loaded wins. toLoad
 * then builds a DefaultSynchronizationManager whose registrations follow the model's flags and
 * installs it through SynchronizationManagers.
 */
package com.allavan.common.connection.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.common.connection.impl.SynchronizationManagers;
import com.peldelia.common.connection.impl.synchronization.DefaultSynchronizationManager;
import com.peldelia.common.connection.impl.synchronization.EngineLoggerConnectionSynchronization;
import com.peldelia.common.connection.impl.synchronization.SqlMessageSychronization;
import com.peldelia.common.connection.impl.synchronization.SysLogSqlTimeSynchronization;
import com.peldelia.common.connection.impl.synchronization.UnClosedConnectionSynchronization;
import com.peldelia.common.connection.impl.synchronization.UnClosedResultSetSynchronization;
import com.peldelia.common.connection.impl.synchronization.UnClosedStatementSynchronization;

/**
 * 数据库连接管理配置处理类
 */
public class ConnectionConfigHandler extends AbstractConfigurationHandler<ConnectionConfigModel> {

    private static Logger logger = TraceLoggerFactory.getLogger(ConnectionConfigHandler.class);

    /**
     * Starts as a default-constructed model, so getConnectionConfigModel returns that instance
     * until toLoad assigns the model it is given.
     */
    private static ConnectionConfigModel connectionConfigModel = new ConnectionConfigModel();

    /**
     * @return Returns the connectionConfigModel.
     */
    public static ConnectionConfigModel getConnectionConfigModel() {
        return connectionConfigModel;
    }

    public ConnectionConfigHandler(Configuration[] configs) {
        super(configs);
    }

    public ConnectionConfigHandler(String[] fileLocations) {
        super(fileLocations);
    }

    /**
     * A fresh manager is built on every call, so registrations from an earlier load are not
     * carried into it. Only the finished manager is handed to SynchronizationManagers, as the last
     * step.
     */
    public void toLoad(ConnectionConfigModel model) {
        long begin = System.currentTimeMillis();
        logger.debug("ConnectionConfigHandler toLoad begin.");
        // Assigned before the registrations below because the LogSqlWhenTimeout check reads the
        // model back through the static getter. If this moved later, that check would see the
        // previously loaded model instead of this one.
        connectionConfigModel = model;
        DefaultSynchronizationManager synchronizationManager = new DefaultSynchronizationManager();

        // The engine-logger synchronization is registered regardless of the model's flags.
        synchronizationManager.addConnectionSynchronization(new EngineLoggerConnectionSynchronization());
        // The unclosed checks are nested: the statement flag counts only when UnclosedConn is
        // true, and the result-set flag counts only when both outer flags are true. For example,
        // UnclosedConn=false with UnclosedStatement=true registers no unclosed-statement
        // synchronization.
        if (model.isUnClosedConn()) {
            synchronizationManager.addConnectionSynchronization(new UnClosedConnectionSynchronization());
            if (model.isUnClosedStatement()) {
                synchronizationManager.addStatementSynchronization(new UnClosedStatementSynchronization());
                if (model.isUnClosedResultSet()) {
                    synchronizationManager.addResultSetSynchronization(new UnClosedResultSetSynchronization());
                }
            }
        }

        // SQL statistics are governed by the statistic manager, not by this model: always
        // registered, it records only while the "Sql" statistics are open, also when opened later.
        synchronizationManager.addStatementSynchronization(new SqlMessageSychronization());
        // 根据系统日志中记录的SQL日志的时间，来设置监控
        if (getConnectionConfigModel().getLogSqlWhenTimeout() >= 0) {
            // Registered for any threshold of zero or more, so 0 enables it, while a negative
            // value such as -1 leaves it out.
            synchronizationManager.addStatementSynchronization(new SysLogSqlTimeSynchronization());
        }
        // Installs the manager only after every synchronization has been added to it.
        SynchronizationManagers.setSynchronizationManager(synchronizationManager);
        logger.debug("ConnectionConfigHandler toLoad end.(" + (System.currentTimeMillis() - begin) + ")");
    }


    /**
     * Nothing is torn down on unload; the installed manager and the static model stay as they are.
     */
    public void toUnload() {}

    /**
     * Only the first module is read, and it must carry a "Monitor" group. A key absent from the
     * group (a null value) leaves the model's default for that field. Boolean values parse as true
     * only for "true" in any letter case, so "yes" or "1" become false.
     */
    public ConnectionConfigModel toModel(Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        logger.debug("ConnectionConfigHandler toModel begin.");

        Configuration.Module module = modules[0];
        Configuration.Group group = module.getGroup("Monitor");
        ConnectionConfigModel model = new ConnectionConfigModel();

        String unclosedConn = group.getConfigValue("UnclosedConn");
        if (unclosedConn != null)
            model.setUnClosedConn(new Boolean(unclosedConn).booleanValue());

        String stackConn = group.getConfigValue("StackConn");
        if (stackConn != null)
            model.setStackConn(new Boolean(stackConn).booleanValue());

        String unclosedStatement = group.getConfigValue("UnclosedStatement");
        if (unclosedStatement != null)
            model.setUnClosedStatement(new Boolean(unclosedStatement).booleanValue());

        String stackStatement = group.getConfigValue("StackStatement");
        if (stackStatement != null)
            model.setStackStatement(new Boolean(stackStatement).booleanValue());

        String unclosedResultSet = group.getConfigValue("UnclosedResultSet");
        if (unclosedResultSet != null)
            model.setUnClosedResultSet(new Boolean(unclosedResultSet).booleanValue());

        String stackResultSet = group.getConfigValue("StackResultSet");
        if (stackResultSet != null)
            model.setStackResultSet(new Boolean(stackResultSet).booleanValue());

        String isLogSqlExcTimes = group.getConfigValue("IsLogSqlExcTimes");
        if (isLogSqlExcTimes != null)
            model.setLogSqlExcTimes(new Boolean(isLogSqlExcTimes).booleanValue());

        // Unlike the other keys, IsLogSqlTime is set even when it is absent. new Boolean(null)
        // yields false, so a missing key turns the flag off rather than keeping the model's
        // default.
        model.setLogSqlTime(new Boolean(group.getConfigValue("IsLogSqlTime")).booleanValue());

        String logSqlWhenTimeout = group.getConfigValue("LogSqlWhenTimeout");
        // Parsed as a decimal long. Text that is not a number, such as "5s", throws
        // NumberFormatException, and no model is returned.
        if (logSqlWhenTimeout != null)
            model.setLogSqlWhenTimeout(Long.valueOf(logSqlWhenTimeout).longValue());

        String isLogActiveConnNum = group.getConfigValue("IsLogActiveConnNum");
        if (isLogActiveConnNum != null)
            model.setLogActiveConnNum(new Boolean(isLogActiveConnNum).booleanValue());
        logger.debug("ConnectionConfigHandler toModel end.(" + (System.currentTimeMillis() - begin) + ")");
        return model;
    }

    /**
     * Writes back every field that toModel reads, into the first module's "Monitor" group and
     * always as strings: booleans as "true" or "false", and the timeout in decimal such as "-1".
     * The output therefore parses back to the same values through toModel.
     */
    public void toModule(ConnectionConfigModel model, Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        logger.debug("ConnectionConfigHandler toModule begin.");

        Configuration.Module module = modules[0];

        module.setValue("Monitor", "UnclosedConn", String.valueOf(model.isUnClosedConn()));
        module.setValue("Monitor", "StackConn", String.valueOf(model.isStackConn()));

        module.setValue("Monitor", "UnclosedStatement", String.valueOf(model.isUnClosedStatement()));
        module.setValue("Monitor", "StackStatement", String.valueOf(model.isStackStatement()));

        module.setValue("Monitor", "UnclosedResultSet", String.valueOf(model.isUnClosedResultSet()));
        module.setValue("Monitor", "StackResultSet", String.valueOf(model.isStackResultSet()));

        module.setValue("Monitor", "IsLogSqlExcTimes", String.valueOf(model.isLogSqlExcTimes()));

        module.setValue("Monitor", "LogSqlWhenTimeout", String.valueOf(model.getLogSqlWhenTimeout()));

        module.setValue("Monitor", "IsLogActiveConnNum", String.valueOf(model.isLogActiveConnNum()));

        module.setValue("Monitor", "IsLogSqlTime", String.valueOf(model.isLogSqlTime()));

        logger.debug("ConnectionConfigHandler toModule end.(" + (System.currentTimeMillis() - begin) + ")");
    }

}
