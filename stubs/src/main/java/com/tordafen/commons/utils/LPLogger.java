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
		logger.logp(Level.FINE, logger.getName(), null, message);
	}

	public void debug(String message, Throwable throwable) {
		logger.logp(Level.FINE, logger.getName(), null, message, throwable);
	}

	public void info(String message) {
		logger.logp(Level.INFO, logger.getName(), null, message);
	}

	public void info(String message, Throwable throwable) {
		logger.logp(Level.INFO, logger.getName(), null, message, throwable);
	}

	public void warn(String message) {
		logger.logp(Level.WARNING, logger.getName(), null, message);
	}

	public void warn(String message, Throwable throwable) {
		logger.logp(Level.WARNING, logger.getName(), null, message, throwable);
	}

	public void error(String message) {
		logger.logp(Level.SEVERE, logger.getName(), null, message);
	}

	public void error(String message, Throwable throwable) {
		logger.logp(Level.SEVERE, logger.getName(), null, message, throwable);
	}
}
