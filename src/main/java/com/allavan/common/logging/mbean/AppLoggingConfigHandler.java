/*
 * Maps two "print context" switches, one for the system logger and one for the engine logger,
 * between a configuration module, a LoggingConfigModel and the live LoggerContext. toModel reads
 * the values from the first module and toModule writes them back. toLoad pushes the model into
 * LoggerContext, and toUnload turns both switches off. Each flag is kept as a Boolean, so an
 * absent entry stays null through the round trip instead of becoming false.
 */
package com.allavan.common.logging.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.common.logging.LoggerContext;

/**
 * AppLoggingConfigHandler.
 */
public class AppLoggingConfigHandler extends AbstractConfigurationHandler<LoggingConfigModel> {

	private static Logger log = TraceLoggerFactory.getLogger(AppLoggingConfigHandler.class);

	/**
	 * 构造一个新的 AppLoggingConfgHandler 实例.
	 * 
	 * @param configs
	 */
	public AppLoggingConfigHandler(Configuration[] configs) {
		// Unlike the mail and MBean handlers, this one passes its own class to the superclass
		// along with the configurations; the String[] constructor does the same with file
		// locations.
		super(configs, AppLoggingConfigHandler.class);
	}

	/**
	 * 构造一个新的 AppLoggingConfgHandler 实例.
	 * 
	 * @param fileLocations
	 */
	public AppLoggingConfigHandler(String[] fileLocations) {
		super(fileLocations, AppLoggingConfigHandler.class);
	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModel(com.allavan.infra.config.Configuration.Module[])
	 */
	public LoggingConfigModel toModel(Configuration.Module[] modules) {

		long begin = System.currentTimeMillis();
		log.debug("AppLoggingConfgHandler toModel begin.");

		LoggingConfigModel model = new LoggingConfigModel();

		// Only modules[0] is read, from the "IsPrintContext" group, with the entry named after the
		// logger. Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives
		// true while "yes" or "1" gives false.
		String flag = modules[0].getConfigValue("IsPrintContext", "SysLogger");

		if (flag == null) {
			model.setSysPrintContextFlag(null);
		} else {
			model.setSysPrintContextFlag(Boolean.parseBoolean(flag));
		}

		flag = modules[0].getConfigValue("IsPrintContext", "EngineLogger");
		if (flag == null) {
			model.setEnginePrintContextFlag(null);
		} else {
			model.setEnginePrintContextFlag(Boolean.parseBoolean(flag));
		}

		log.debug("AppLoggingConfgHandler toModel end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });

		return model;

	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.AbstractConfigurationHandler#toModule(com.allavan.common.config.mbean.IConfigModel, com.allavan.infra.config.Configuration.Module[])
	 */
	public void toModule(LoggingConfigModel model, Configuration.Module[] modules) {

		long begin = System.currentTimeMillis();
		log.debug("AppLoggingConfgHandler toModule begin.");

		if (model != null) {
			// A null flag skips the write and leaves whatever the module already holds for that
			// entry.
			if (model.getSysPrintContextFlag() != null) {
				modules[0].setValue("IsPrintContext", "SysLogger", String.valueOf(model.getSysPrintContextFlag()));
			}

			if (model.getEnginePrintContextFlag() != null) {
				modules[0].setValue("IsPrintContext", "EngineLogger", String.valueOf(model.getEnginePrintContextFlag()));
			}
		}

		log.debug("AppLoggingConfgHandler toModule end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}
	
	/**
	 * 
	 * @see com.allavan.common.config.mbean.IConfigHandler#toLoad(com.allavan.common.config.mbean.IConfigModel)
	 */
	public void toLoad(LoggingConfigModel model) {

		long begin = System.currentTimeMillis();
		log.debug("AppLoggingConfgHandler toLoad begin.");

		// A null model changes nothing. A null flag inside a model switches that logger's context
		// printing off, the same as an explicit false.
		if (model != null) {
			if (model.getSysPrintContextFlag() == null) {
				LoggerContext.setSysLoggerContextEnabled(false);
			} else {
				LoggerContext.setSysLoggerContextEnabled(model.getSysPrintContextFlag());
			}
			
			if (model.getEnginePrintContextFlag()==null) {
				LoggerContext.setEngineLoggerContextEnabled(false);
			} else {
				LoggerContext.setEngineLoggerContextEnabled(model.getEnginePrintContextFlag());
			}			
		}

		log.debug("AppLoggingConfgHandler toLoad end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });

	}

	/**
	 * 
	 * @see com.allavan.common.config.mbean.IConfigHandler#toUnload()
	 */
	public void toUnload() {

		long begin = System.currentTimeMillis();
		log.debug("AppLoggingConfgHandler toUnload begin.");

		// Both switches are turned off no matter what toLoad set, so after unloading neither
		// logger prints context.
		LoggerContext.setSysLoggerContextEnabled(false);
		LoggerContext.setEngineLoggerContextEnabled(false);

		log.debug("AppLoggingConfgHandler toUnload end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });

	}



}
