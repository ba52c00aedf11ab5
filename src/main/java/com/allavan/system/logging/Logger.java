/*
 * Wraps one log4j logger and passes this class's name as the caller FQCN on every call, so log4j's
 * location info points at the code calling this wrapper. Plain-message methods hand the message
 * straight to log4j; pattern methods go through logFormatted.
 */
package com.allavan.system.logging;

import java.text.MessageFormat;

import org.apache.log4j.Level;

/**
 * Platform logger over a log4j logger. Messages given with parameters are {0} patterns
 * (MessageFormat); messages given without parameters are logged as they are.
 */
public class Logger {

	/**
	 * log4j skips stack frames up to this class name when it works out the caller's class, method
	 * and line.
	 */
	private static final String FQCN = Logger.class.getName();

	private final org.apache.log4j.Logger logger;

	public Logger(org.apache.log4j.Logger logger) {
		this.logger = logger;
	}

	public String getName() {
		return logger.getName();
	}

	public void setLevel(Level level) {
		logger.setLevel(level);
	}

	public boolean isLevelEnabled(Level level) {
		return logger.isEnabledFor(level);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return logger.isEnabledFor(Level.WARN);
	}

	/**
	 * Takes the caller FQCN from outside, so a wrapper built on top can name itself and be skipped
	 * in location info too.
	 */
	public void log(Level level, String callerFqcn, Object message, Throwable t) {
		logger.log(callerFqcn, level, message, t);
	}

	/**
	 * The level is checked first, so MessageFormat runs only for messages that will be written;
	 * e.g. "Loaded {0}" with {"a"} gives "Loaded a". Null params log the pattern unchanged. Single
	 * quotes are MessageFormat escapes, so a literal quote must be written twice.
	 */
	private void logFormatted(Level level, String pattern, Object[] params, Throwable t) {
		if (logger.isEnabledFor(level)) {
			logger.log(FQCN, level, params == null ? pattern : MessageFormat.format(pattern, params), t);
		}
	}

	/**
	 * Plain messages are passed as objects; log4j checks the level itself and renders the object
	 * only when it is enabled.
	 */
	public void trace(Object message) {
		logger.log(FQCN, Level.TRACE, message, null);
	}

	public void trace(String message, Throwable t) {
		logger.log(FQCN, Level.TRACE, message, t);
	}

	public void trace(String pattern, Object[] params) {
		logFormatted(Level.TRACE, pattern, params, null);
	}

	public void debug(Object message) {
		logger.log(FQCN, Level.DEBUG, message, null);
	}

	public void debug(String message, Throwable t) {
		logger.log(FQCN, Level.DEBUG, message, t);
	}

	public void debug(String pattern, Object[] params) {
		logFormatted(Level.DEBUG, pattern, params, null);
	}

	public void info(Object message) {
		logger.log(FQCN, Level.INFO, message, null);
	}

	public void info(String message, Throwable t) {
		logger.log(FQCN, Level.INFO, message, t);
	}

	public void info(String pattern, Object[] params) {
		logFormatted(Level.INFO, pattern, params, null);
	}

	public void warn(Object message) {
		logger.log(FQCN, Level.WARN, message, null);
	}

	public void warn(String message, Throwable t) {
		logger.log(FQCN, Level.WARN, message, t);
	}

	public void warn(String pattern, Object[] params) {
		logFormatted(Level.WARN, pattern, params, null);
	}

	public void warn(String pattern, Object[] params, Throwable t) {
		logFormatted(Level.WARN, pattern, params, t);
	}

	public void error(Object message) {
		logger.log(FQCN, Level.ERROR, message, null);
	}

	public void error(String message, Throwable t) {
		logger.log(FQCN, Level.ERROR, message, t);
	}

	public void error(String pattern, Object[] params) {
		logFormatted(Level.ERROR, pattern, params, null);
	}

	public void error(String pattern, Object[] params, Throwable t) {
		logFormatted(Level.ERROR, pattern, params, t);
	}
}
