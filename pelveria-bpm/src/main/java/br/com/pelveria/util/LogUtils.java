/*
 * Writes framework messages to the java.util.logging logger named br.com.pelveria: text at INFO,
 * warnings at WARNING, and exceptions at SEVERE with their stack trace. start and end write fixed
 * INFO markers around a run.
 */
package br.com.pelveria.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log do framework, no java.util.logging.
 */
public final class LogUtils {

	private static final Logger LOGGER = Logger.getLogger("br.com.pelveria");

	private LogUtils() {
	}

	public static void generate(String message) {
		LOGGER.info(message);
	}

	public static void generate(Exception ex) {
		LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
	}

	public static void warning(String message) {
		LOGGER.warning(message);
	}

	public static void start() {
		LOGGER.info("*** INICIO ***");
	}

	public static void end() {
		LOGGER.info("*** FIM ***");
	}
}
