// Stand-in for the maker's logging library: a thin wrapper over java.util.logging.
package com.tordafen.commons.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LPLogger {
	private final Logger logger;

	private LPLogger(Logger logger) {
		this.logger = logger;
	}

	public static LPLogger getLogger(Class<?> clazz) {
		return new LPLogger(Logger.getLogger(clazz.getName()));
	}

	public void debug(String message) {
		logger.log(Level.FINE, message);
	}

	public void debug(String message, Throwable throwable) {
		logger.log(Level.FINE, message, throwable);
	}

	public void info(String message) {
		logger.log(Level.INFO, message);
	}

	public void info(String message, Throwable throwable) {
		logger.log(Level.INFO, message, throwable);
	}

	public void warn(String message) {
		logger.log(Level.WARNING, message);
	}

	public void warn(String message, Throwable throwable) {
		logger.log(Level.WARNING, message, throwable);
	}

	public void error(String message) {
		logger.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}
}
