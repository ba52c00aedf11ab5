/*
 * Installs the application's logging configuration when the runtime starts and removes it when the
 * runtime stops. Start reads the application config directory and traces the default log4j files
 * already in use. It then points third-party log4j and JDK logging at override files in that
 * directory, and registers the system and engine log4j files if they are present. Stop unregisters
 * the engine configuration before the system one, the reverse of registration.
 */
package com.peldelia.ext.common.logging.startup;

import com.allavan.runtime.core.IRuntimeListener;
import com.allavan.runtime.core.RuntimeEvent;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.DatetimeUtil;
import com.peldelia.common.logging.impl.LoggerRegister;
import com.peldelia.ext.common.logging.Jar3rdLoggerControl;

import java.io.File;
import java.net.URL;

public class AppLoggingStartupRuntimeListener implements IRuntimeListener {
	private static Logger log = TraceLoggerFactory.getLogger(AppLoggingStartupRuntimeListener.class);

	@Override
	public void start(RuntimeEvent event) {
		long begin = System.currentTimeMillis();
		log.trace("AppLoggingStartupRuntimeListener start begin.");

		String appConfigPath = event.getApplicationContext().getApplicationConfigPath();
		
		loadLog(appConfigPath);

		// The elapsed milliseconds fill the {0} placeholder.
		log.trace("AppLoggingStartupRuntimeListener start end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}

	private void loadLog(String appConfigPath) {
		String sysFileName = "log4j-sys.xml";
		String engineFileName = "log4j-engine.xml";
		String jar3rdFileName = "log4j-3rd.xml";
		File file;

		// This block only feeds a trace message, so any Throwable is swallowed and startup
		// continues.
		try {
			StringBuffer log4jConfigBuffer = new StringBuffer();
			for (URL log4j : Jar3rdLoggerControl.getLog4jDefaultConfigFileURL()) {
				log4jConfigBuffer.append(';').append(log4j.getFile());
			}

			String log4jconfigs = log4jConfigBuffer.toString();
			// Drops the leading separator: URLs with files /a/x.xml and /b/y.xml give
			// "/a/x.xml;/b/y.xml", and an empty list leaves an empty string.
			if (log4jconfigs.length() > 1) {
				log4jconfigs = log4jconfigs.substring(1);
			}

			log.trace("[DefaultLog4jConfigFile={0}] is already config!", new Object[] { log4jconfigs });
		} catch (Throwable ignore) {
		}

		// These paths are handed over without the existence check applied to the system and engine
		// files below.
		Jar3rdLoggerControl.overrideLog4jConfig(new File(appConfigPath, jar3rdFileName).getAbsolutePath());
		Jar3rdLoggerControl.overrideJdk14LogConfig(new File(appConfigPath, "logging-3rd.properties").getAbsolutePath());

		// Each registration sits in its own try, so a failing system configuration does not stop
		// the engine configuration from loading.
		try {
			file = new File(appConfigPath, sysFileName);
			if (file.exists() && file.isFile()) {
				String resolvedLocation = file.getAbsolutePath();
				LoggerRegister.registerAppSysConfiguration(resolvedLocation);

				// This local shadows the static trace logger and writes the start-up line through
				// the just-registered system repository; the catch below still uses the static
				// one.
				Logger log = LoggerRegister.getSysLogRepository().getLogger("server.start.up"); //$NON-NLS-1$
				log.info("[{0}][Server start up!]", new Object[] { DatetimeUtil.getTimeAsString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS") });  //$NON-NLS-1$
			}
		} catch (Exception e) {
			log.error("[EOS_MSG]SysLogger register exception.", e);
		}

		try {
			file = new File(appConfigPath, engineFileName);
			if (file.exists() && file.isFile()) {
				String resolvedLocation = file.getAbsolutePath();
				LoggerRegister.registerAppEngineConfiguration(resolvedLocation);
			}
		} catch (Exception e) {
			log.error("[EOS_MSG]EngineLogger register exception.", e);
		}
	}

	@Override
	public void stop(RuntimeEvent event) {
		long begin = System.currentTimeMillis();
		log.trace("AppLoggingStartupRuntimeListener stop begin.");

		// Runs whether or not the configuration files were found at start.
		LoggerRegister.unRegisterAppEngineConfiguration();
		LoggerRegister.unRegisterAppSysConfiguration();

		log.trace("AppLoggingStartupRuntimeListener stop end.({0})", new Object[] { Long.valueOf(System.currentTimeMillis() - begin) });
	}

}
