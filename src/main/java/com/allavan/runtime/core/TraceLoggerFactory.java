package com.allavan.runtime.core;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;

import com.allavan.system.logging.Logger;

/**
 * Trace log of the platform: loggers of one lasting log4j hierarchy, handed out before it is
 * configured (static initialisers) and configured at start from log4j-trace.xml.
 */
public class TraceLoggerFactory {

	/**
	 * A hierarchy of its own, apart from the default repository LogFactory uses; loggers handed
	 * out early stay attached to it.
	 */
	private static final Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));

	private TraceLoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(hierarchy.getLogger(clazz.getName()));
	}

	/**
	 * Configures the trace log from the given XML file; logs INFO and above to the console when
	 * the file does not exist.
	 */
	public static void configure(String configFile) {
		// Reset first so a second configure replaces the appenders instead of adding to them; the
		// console fallback set up by main is dropped here.
		hierarchy.resetConfiguration();
		if (configFile != null && new File(configFile).isFile()) {
			new DOMConfigurator().doConfigure(configFile, hierarchy);
		} else {
			org.apache.log4j.Logger root = hierarchy.getRootLogger();
			root.setLevel(Level.INFO);
			root.addAppender(new ConsoleAppender(new PatternLayout("%d %-5p [%c] %m%n")));
		}
	}

	/**
	 * Closes the appenders of the trace log.
	 */
	public static void shutdown() {
		hierarchy.shutdown();
	}
}
