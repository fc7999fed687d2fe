package com.ibm.ecm.serviceability;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Provides logging to standard output.
 * 
 */
public final class ConversionLogger {

	/**
	 * used as log prefix
	 */
	private static final String appId = "CIWEB";
	
	// Log levels - the larger the number, the more verbose the logs.
	
	/**
	 * Error log level.
	 */
	private static final int LOG_ERROR = 1;
	/**
	 * Warn log level.
	 */
	private static final int LOG_WARNING = 2;
	/**
	 * Info log level.
	 */
	private static final int LOG_INFO = 3;
	/**
	 * Debug log level.
	 */
	private static final int LOG_DEBUG = 4;
	/**
	 * Entry log level.
	 */
	private static final int LOG_ENTRY = 5;
	/**
	 * Exit log level.
	 */
	private static final int LOG_EXIT = 6;

	/**
	 * logging level
	 */
	private static int level = LOG_INFO;  // default this to LOG_INFO

	/**
	 * Stays null until setLogIncludes receives a non-empty string.
	 */
	private static String []_loggingIncludes = null;
	
	private static String []_loggingExcludes = null;
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final class SharedDateFormats {
		public SimpleDateFormat logDateFormat = null;

		SharedDateFormats() {
			// The trailing space lets the application id follow the timestamp directly.
			logDateFormat = new SimpleDateFormat("[MM/dd/yy HH:mm:ss:SSS z] ");
			logDateFormat.setTimeZone(TimeZone.getDefault());
		}
	}

	/**
	 * Weak keys let an entry go once its thread is collected. The synchronized wrapper guards
	 * concurrent get and put from different threads.
	 */
	private static final Map<Thread, SharedDateFormats> localData = Collections.synchronizedMap(new WeakHashMap<Thread, SharedDateFormats>());

	private static SimpleDateFormat getLogDateFormat() {
		SharedDateFormats sharedDateFormats = localData.get(Thread.currentThread());
		if(sharedDateFormats == null) {
			sharedDateFormats = new SharedDateFormats();
			localData.put(Thread.currentThread(), sharedDateFormats);
		}

		return sharedDateFormats.logDateFormat;
	}

	/**
	 * Sets the logging level.
	 * 
	 * @param level
	 *            The logging level to set
	 */
	public static void setLogLevel(int level) {
		ConversionLogger.level = level;
	}
	/**
	 * Gets the logging level.
	 * @return Returns the logging level.
	 */
	public static int getLogLevel() {
		return level;
	}

	/**
	 * Sets the comma-separated list of logging includes.
	 * 
	 * @param includes
	 */
	public static void setLogIncludes(String includes) {
		final String methodName = "setLogIncludes";
		// A null or empty argument keeps the previous list.
		if(includes != null && includes.length() > 0) {
			// Empty entries are skipped but the array keeps its full length. For example, "a,,b"
			// stores a and b in slots 0 and 1 and leaves slot 2 null. The debug log shows the
			// source index.
			String result[] = includes.split(",");
			_loggingIncludes = new String[result.length];
			int y = 0;
			for(int i=0;i<result.length;i++) {
				if(result != null && result[i] != null && result[i].length() > 0) {
					_loggingIncludes[y++] = result[i];
					logDebug(ConversionLogger.class, methodName, "logging includes[" + i + "]: " + result[i]);
				}
			}
		}
	}
	
	public static String[] getLoggingIncludes() {
		if(_loggingIncludes != null && _loggingIncludes.length != 0) { 
			return _loggingIncludes;
		}
		return null; // instead of an empty array above we'll just return null to avoid "if(x == null || x.length == 0)..."
	}

	/**
	 * Sets the comma-separated list of logging excludes.
	 * @param excludes
	 */
	public static void setLogExcludes(String excludes) {
		final String methodName = "setLogExcludes";
		if(excludes != null && excludes.length() > 0) {
			// Same splitting rule as setLogIncludes: "x,,y" stores x and y and leaves slot 2 null.
			String result[] = excludes.split(",");
			_loggingExcludes = new String[result.length];
			int y = 0;
			for(int i=0;i<result.length;i++) {
				if(result != null && result[i] != null && result[i].length() > 0) {
					_loggingExcludes[y++] = result[i];
					logDebug(ConversionLogger.class, methodName, "logging excludes[" + i + "]: " + result[i]);
				}
			}
		}
	}
	
	public static String[] getLoggingExcludes() {
		if(_loggingExcludes != null && _loggingExcludes.length != 0) { 
			return _loggingExcludes;
		}
		return null; // instead of an empty array above we'll just return null to avoid "if(x == null || x.length == 0)..."
	}


	/**
	 * Log an 'entry' message.
	 * 
	 * @param object
	 *            The object representing the logging context.
	 * @param methodName
	 *            The method name of the logging context.
	 */
	public static void logEntry(Object object, String methodName) {
		_log(LOG_ENTRY, object, methodName, "", null);
	}

	/**
	 * Log an 'entry' message.
	 * 
	 * @param object
	 *            The object representing the logging context.
	 * @param methodName
	 *            The method name of the logging context.
	 * @param message
	 *            The message to log.
	 */
	public static void logEntry(Object object, String methodName, String message) {
		_log(LOG_ENTRY, object, methodName, message, null);
	}

	/**
	 * Log an 'exit' message.
	 * 
	 * @param object
	 *            The object representing the logging context.
	 * @param methodName
	 *            The method name of the logging context.
	 */
	public static void logExit(Object object, String methodName) {
		_log(LOG_EXIT, object, methodName, "", null);
	}

	/**
	 * Log an 'exit' message.
	 * 
	 * @param object
	 *            The object representing the logging context.
	 * @param methodName
	 *            The method name of the logging context.
	 * @param message
	 *            The message to log.
	 */
	public static void logExit(Object object, String methodName, String message) {
		_log(LOG_EXIT, object, methodName, message, null);
	}

	/**
	 * Logs the contents of the message.
	 * 
	 * @param object
	 *            The object provides source information for the log.
	 * @param methodName
	 *            The caller method.
	 * @param t
	 *            The <code>Throwable</code> representing the error.
	 * @param text
	 *            The text to log.
	 */
	public static void logError(Object object, String methodName, String text, Throwable t) {
		_log(LOG_ERROR, object, methodName, text, t);
	}

	public static void logError(Object loggingObject, String loggingMethod, String text) {
		_log(LOG_ERROR, loggingObject, loggingMethod, text, null);
	}

	/**
	 * Logs the contents of the message.
	 * 
	 * @param object
	 *            The object provides source information for the log.
	 * @param methodName
	 *            The caller method.
	 * @param t
	 *            The <code>Throwable</code> representing the error.
	 */
	public static void logError(Object object, String methodName, Throwable t) {
		_log(LOG_ERROR, object, methodName, null, t);
	}

	public static void logWarning(Object loggingObject, String loggingMethod, String text) {
		_log(LOG_WARNING, loggingObject, loggingMethod, text, null);
	}

	public static void logInfo(Object loggingObject, String loggingMethod, String text) {
		_log(LOG_INFO, loggingObject, loggingMethod, text, null);
	}

	public static boolean isDebugLogged() {
		return level >= LOG_DEBUG;
	}

	public static void logDebug(Object loggingObject, String loggingMethod, String message) {
		_log(LOG_DEBUG, loggingObject, loggingMethod, message, null);
	}

	private static void _log(int type, Object loggingObject, String loggingMethod, String text, Throwable exception) {

		// Types above the level are dropped, so level 3 prints error, warning and info. At debug
		// level every type prints, including entry and exit.
		if(type > level) {
			if(level != LOG_DEBUG) {
				return;
			}
		} 

		// Line layout: timestamp, CIWEB, type label, class.method, text, then the stack trace.
		StringBuffer st = new StringBuffer();

		st.append(getFormattedDateTime()).append(appId).append(" ");

		if (type == LOG_ERROR) {
			st.append("Error: ");
		} else if (type == LOG_WARNING) {
			st.append("Warn : ");
		} else if (type == LOG_INFO) {
			st.append("Info : ");
		} else if (type == LOG_DEBUG) {
			st.append("Debug: ");
		} else if (type == LOG_ENTRY) {
			st.append("Entry: ");
		} else if (type == LOG_EXIT) {
			st.append("Exit : ");
		}

		String loggingObjectName = null;
		if (loggingObject != null) {
			// A Class argument is logged under its own name, and any other object under its
			// runtime class name.
			if (loggingObject instanceof Class) {
				loggingObjectName = ((Class<?>) loggingObject).getName();
			} else {
				loggingObjectName = loggingObject.getClass().getName();
			}
			st.append(loggingObjectName);
		}

		if (loggingMethod != null && loggingMethod.length() > 0) {
			st.append(".").append(loggingMethod);
		}
		st.append(" ");

		if (text != null) {
			st.append(text).append(" ");
		}
		
		String exceptionText = null;

		if (exception != null) {
			exceptionText = getStackTraceAsString(exception);
		}

		if (exceptionText != null) {
			// The newline separates text from the trace only when text was given.
			if (text != null) {
				st.append("\n");
			}
			st.append(exceptionText);
		}

		text = st.toString();

		// All levels go to standard output.
		System.out.println(text);
	}

	/**
	 * Get a stack trace from throwable as a String.
	 * 
	 * @param exception
	 *            The throwable to render as a String.
	 * @return The stack trace.
	 */
	public static String getStackTraceAsString(Throwable exception) {

		if (exception == null) {
			return null;
		}
		// Autoflush makes println output reach the buffer. bytes.toString decodes with the
		// platform default charset.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(bytes, true);

		exception.printStackTrace(writer);

		return bytes.toString();
	}

	private static String getFormattedDateTime() {
		return getLogDateFormat().format(new Date());
	}

}
