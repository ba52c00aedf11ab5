/*
 * Maps environment settings between the "Default" group of the first configuration module and an
 * EnvironmentConfigModel. Three keys, DateTimeFormat, DateFormat and ThreadPoolCount, become typed
 * fields, and every other value in the group is carried as a generic key. toLoad writes a model
 * into the "System" module of the system configuration, while toUnload only logs timing.
 */
package com.allavan.common.config.mbean;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

public class EnvironmentConfigHandler extends AbstractConfigurationHandler<EnvironmentConfigModel> {
    private static Logger log = TraceLoggerFactory.getLogger(EnvironmentConfigHandler.class);

    public EnvironmentConfigHandler(Configuration[] configs) {
        super(configs);
    }

    public EnvironmentConfigHandler(String[] fileLocations) {
        super(fileLocations);
    }

    @Override
    public EnvironmentConfigModel toModel(Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        log.debug("EnvironmentConfigHandler toModel begin.");
        EnvironmentConfigModel model = new EnvironmentConfigModel();
        // The group is cloned so the deletes below remove the three typed keys from the copy only.
        // modules must hold at least one entry.
        Configuration.Group group = modules[0].getGroup("Default").clone();
        String dateTimeFormat = group.getConfigValue("DateTimeFormat");
        if (dateTimeFormat != null) {
            model.setDateTimeFormat(dateTimeFormat);
        }
        String dateFormat = group.getConfigValue("DateFormat");
        if (dateFormat != null) {
            model.setDateFormat(dateFormat);
        }
        String threadPoolCount = group.getConfigValue("ThreadPoolCount");
        if (threadPoolCount != null) {
            // A non-numeric value throws NumberFormatException out of toModel.
            model.setThreadPoolCount(Integer.parseInt(threadPoolCount));
        }
        group.deleteValue("DateTimeFormat");
        group.deleteValue("DateFormat");
        group.deleteValue("ThreadPoolCount");
        // Only keys left after the deletes reach the generic map. For example, a group with
        // DateFormat and Locale gives the DateFormat field plus one entry for Locale.
        for (String key : group.valueNames()) {
            model.put(key, group.getConfigValue(key));
        }
        log.debug("EnvironmentConfigHandler toModel end.({0})",
                new Object[]{Long.valueOf(System.currentTimeMillis() - begin)});
        return model;
    }

    @Override
    public void toModule(EnvironmentConfigModel model, Configuration.Module[] modules) {
        long begin = System.currentTimeMillis();
        // Writes into the module's own group, not a copy, so changes land in the modules passed
        // in.
        Configuration.Group group = modules[0].getGroup("Default");
        log.debug("EnvironmentConfigHandler toModule begin.");
        if (model != null) {
            if (model.getDateTimeFormat() != null) {
                group.setValue("DateTimeFormat", model.getDateTimeFormat());
            }
            if (model.getDateFormat() != null) {
                group.setValue("DateFormat", model.getDateFormat());
            }
            // A count of zero or less is not written, which leaves any existing ThreadPoolCount
            // value in the group unchanged.
            if (model.getThreadPoolCount() > 0) {
                group.setValue("ThreadPoolCount", String.valueOf(model.getThreadPoolCount()));
            }
            for (String key : model.otherKeySet()) {
                group.setValue(key, model.get(key));
            }
        }
        log.debug("EnvironmentConfigHandler toModule end.({0})",
                new Object[]{Long.valueOf(System.currentTimeMillis() - begin)});
    }

    @Override
    public void toLoad(EnvironmentConfigModel model) {
        long begin = System.currentTimeMillis();
        log.debug("EnvironmentConfigHandler toLoad begin.");
        Configuration sysconfig = ConfigurationFactory.getSystemConfiguration();
        Configuration.Module module = sysconfig.getModule("System");
        // Reuses toModule to write the model into the "System" module of the live system
        // configuration.
        toModule(model, new Configuration.Module[]{module});
        log.debug("EnvironmentConfigHandler toLoad end.({0})",
                new Object[]{Long.valueOf(System.currentTimeMillis() - begin)});
    }

    @Override
    public void toUnload() {
        long begin = System.currentTimeMillis();
        log.debug("EnvironmentConfigHandler toUnload begin.");
        log.debug("EnvironmentConfigHandler toUnload end.({0})",
                new Object[]{Long.valueOf(System.currentTimeMillis() - begin)});
    }
}
