package com.peldelia.ext.common.logging;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Log configuration of the third-party jars: log4j's default repository and the JDK logging.
 */
public class Jar3rdLoggerControl {

	private static Logger log = TraceLoggerFactory.getLogger(Jar3rdLoggerControl.class);

	private Jar3rdLoggerControl() {
	}

	/**
	 * The log4j default configuration files (log4j.xml, log4j.properties) found on the class path.
	 */
	public static List<URL> getLog4jDefaultConfigFileURL() {
		List<URL> result = new ArrayList<URL>();
		// The context class loader sees the application's resources; the class's own loader is the
		// fallback for a thread that has none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = Jar3rdLoggerControl.class.getClassLoader();
		}
		String[] names = { "log4j.xml", "log4j.properties" };
		for (String name : names) {
			try {
				Enumeration<URL> urls = loader.getResources(name);
				while (urls.hasMoreElements()) {
					result.add(urls.nextElement());
				}
			} catch (Exception e) {
				// A failed lookup for one name is only logged, and the other name is still
				// searched.
				log.warn("Find " + name + " failed.", e);
			}
		}
		return result;
	}

	/**
	 * Replaces the configuration of log4j's default repository with the given XML file; nothing is
	 * done when the file does not exist.
	 */
	public static void overrideLog4jConfig(String absPath) {
		try {
			File file = new File(absPath);
			if (file.exists() && file.isFile()) {
				// Resetting first keeps appenders and levels from the earlier configuration from
				// lingering beside the new file.
				LogManager.resetConfiguration();
				DOMConfigurator.configure(file.getAbsolutePath());
			}
		} catch (Throwable e) {
			// Any failure, including an Error from a broken file, is only logged, so the caller
			// goes on.
			log.warn("Override log4j config [" + absPath + "] failed.", e);
		}
	}

	/**
	 * Reads the JDK logging configuration from the given properties file; nothing is done when the
	 * file does not exist.
	 */
	public static void overrideJdk14LogConfig(String absPath) {
		InputStream in = null;
		try {
			File file = new File(absPath);
			if (file.exists() && file.isFile()) {
				in = new FileInputStream(file);
				java.util.logging.LogManager.getLogManager().readConfiguration(in);
			}
		} catch (Throwable e) {
			log.warn("Override jdk logging config [" + absPath + "] failed.", e);
		} finally {
			// The stream is closed whether or not reading succeeded; a failure to close is
			// ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
