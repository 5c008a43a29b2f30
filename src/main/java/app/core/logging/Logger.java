/*
 * A singleton whose info, warn and error differ only in the level text they print.
 */
package app.core.logging;

/**
 * Writes each log line, with its level and source, to standard output.
 */
public class Logger {

	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void info(String source, String message) {
		log("INFO", source, message);
	}

	public void warn(String source, String message) {
		log("WARN", source, message);
	}

	public void error(String source, String message) {
		log("ERROR", source, message);
	}

	private void log(String level, String source, String message) {
		// MainTest waits for lines in exactly this "[LEVEL] source: message" shape, so changing it
		// breaks those checks.
		System.out.println("[" + level + "] " + source + ": " + message);
	}
}
