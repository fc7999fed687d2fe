package com.ibm.ecm.integration.common.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * A Utility class used to configure Log4J logging.
 */
public class Log4JUtil {

	// The "rolling" file appender to add to any LoggerImpl
	private RollingFileAppender log4jAppender = null;

	// If true, then loggers will be set to debug level
	private boolean debugEnabled = false;

	/**
	 * One shared instance, created on the first call to instance().
	 */
	static private Log4JUtil configUtil = null;

	static public Log4JUtil instance() {
		if (configUtil == null) {
			configUtil = new Log4JUtil();
		}
		return configUtil;
	}

	private Log4JUtil() {
	}

	public void setLogFile(String logFile) {
		// Only the first successful call creates the appender, and later calls with another file
		// are ignored. If creation fails, the appender stays null and a later call can try again.
		if (log4jAppender == null) {
			try {
				log4jAppender = new RollingFileAppender(new PatternLayout(
						"%d [%t] %-5p %c -%m%n"), logFile);
			} catch (Exception e) {
				// If we have issues creating log file appender, write
				// stacktrace but no bother the user
				e.printStackTrace();
			}
		}
	}
	
	public String getLogFile(){
		// Requires an earlier successful setLogFile, because log4jAppender is null until then.
		return log4jAppender.getFile();
	}

	/**
	 * Adds the file appender to the given logger's log4j logger and, if
	 * enabled, sets it to debug level. The Logger class only supports the
	 * commons.logging Log facade.
	 */
	public void startLogging(Logger logger) {

		Log commonsLogger = logger.getLoggerImpl();

		// Only log4j-backed loggers get the appender, and other Log implementations are left
		// untouched.
		if (commonsLogger instanceof Log4JLogger) {
			org.apache.log4j.Logger log4jLogger = ((Log4JLogger) commonsLogger)
					.getLogger();

			// Add the file appender to the loggger
			log4jLogger.addAppender(log4jAppender);

			// Need to set logger to debug level
			if (debugEnabled) {
				// debugEnabled is read only here, so it must be set before startLogging to affect
				// a logger.
				log4jLogger.setLevel(Level.DEBUG);
			}
		}
	}

	/**
	 * @return Returns the debugEnabled.
	 */
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * @param debugEnabled
	 *            The debugEnabled to set.
	 */
	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

}
