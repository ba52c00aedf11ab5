package com.allavan.system.logging;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * A log repository of its own (a log4j hierarchy apart from log4j's default one), configured from
 * a log4j XML or properties file.
 */
public class LogRepository {

	private final Hierarchy hierarchy;

	private LogRepository() {
		// Root at DEBUG with no appenders until configured.
		this.hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
	}

	/**
	 * Creates a new repository, configured from the given file when not null.
	 */
	public static LogRepository create(String configLocation) {
		LogRepository repository = new LogRepository();
		if (configLocation != null) {
			repository.configure(configLocation);
		}
		return repository;
	}

	public Logger getLogger(String name) {
		return new Logger(hierarchy.getLogger(name));
	}

	/**
	 * Configures the repository: DOMConfigurator for ".xml" files, PropertyConfigurator otherwise.
	 */
	public void configure(String file) {
		// The suffix check ignores case, so "LOG4J.XML" goes to DOMConfigurator; lower-casing uses
		// the default locale.
		if (file.toLowerCase().endsWith(".xml")) {
			new DOMConfigurator().doConfigure(file, hierarchy);
		} else {
			new PropertyConfigurator().doConfigure(file, hierarchy);
		}
	}

	/**
	 * Closes and removes the appenders of all loggers of this repository.
	 */
	public void shutdown() {
		hierarchy.shutdown();
	}
}
