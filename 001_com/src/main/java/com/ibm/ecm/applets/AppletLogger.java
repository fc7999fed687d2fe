package com.ibm.ecm.applets;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A class to log messages at various levels.
 */
public final class AppletLogger {

	private static final String appId = "CIWEB";

	private static final int LOG_ERROR = 1;
	private static final int LOG_WARNING = 2;
	private static final int LOG_INFO = 3;
	private static final int LOG_DEBUG = 4;
	private static final int LOG_ENTRY = 5;
	private static final int LOG_EXIT = 6;

	private static int level = LOG_INFO;

	private static String[] _loggingIncludes = null;
	private static String[] _loggingExcludes = null;

	/**
	 * Sets the level at which log message are logged.
	 * 
	 * @param level
	 *            One of LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_DEBUG, LOG_ENTRY,
	 *            LOG_EXIT
	 */
	public static void setLogLevel(int level) {
		AppletLogger.level = level;
	}

	/**
	 * Returns the level at which log message are logged.
	 * 
	 * @return int
	 */
	public static int getLogLevel() {
		return level;
	}

	/**
	 * Set the list of package components to include. This is a comma delimited
	 * list.
	 * 
	 * @param includes
	 */
	public static void setLogIncludes(String includes) {
		String methodName = "setLogIncludes";

		if (includes != null && includes.length() > 0) {
			String[] result = includes.split(",");
			_loggingIncludes = new String[result.length];
			int y = 0;
			for (int i = 0; i < result.length; i++) {
				if (result != null && result[i] != null && result[i].length() > 0) {
					_loggingIncludes[y++] = result[i];
					logDebug(AppletLogger.class, methodName, "logging includes[" + i + "]: " + result[i]);
				}
			}
		} else {
			logDebug(AppletLogger.class, methodName, "logging includes: ''");
		}
	}

	/**
	 * Get the list of package components to include, or null if none is set.
	 * 
	 * @return String[]
	 */
	public static String[] getLoggingIncludes() {
		if (_loggingIncludes == null || _loggingIncludes.length == 0) {
			return null;
		}
		return _loggingIncludes;
	}

	/**
	 * Set the list of package components to exclude. This is a comma delimited
	 * list.
	 * 
	 * @param excludes
	 */
	public static void setLogExcludes(String excludes) {
		String methodName = "setLogExcludes";

		if (excludes != null && excludes.length() > 0) {
			String[] result = excludes.split(",");
			_loggingExcludes = new String[result.length];
			int y = 0;
			for (int i = 0; i < result.length; i++) {
				if (result != null && result[i] != null && result[i].length() > 0) {
					_loggingExcludes[y++] = result[i];
					logDebug(AppletLogger.class, methodName, "logging excludes[" + i + "]: " + result[i]);
				}
			}
		} else {
			logDebug(AppletLogger.class, methodName, "logging excludes: ''");
		}
	}

	/**
	 * Get the list of package components to exclude, or null if none is set.
	 * 
	 * @return String[]
	 */
	public static String[] getLoggingExcludes() {
		if (_loggingExcludes == null || _loggingExcludes.length == 0) {
			return null;
		}
		return _loggingExcludes;
	}

	/**
	 * Logs an entry for the given object/class and method name.
	 * 
	 * @param object
	 * @param methodName
	 */
	public static void logEntry(Object object, String methodName) {
		_log(LOG_ENTRY, object, methodName, "", null);
	}
	/**
	 * Logs an entry for the given object/class and method name.
	 * 
	 * @param object
	 * @param methodName
	 * @param text
	 */
	public static void logEntry(Object object, String methodName, String text) {
		_log(LOG_ENTRY, object, methodName, text, null);
	}

	/**
	 * Logs an exit for the given object/class and method name.
	 * 
	 * @param object
	 */
	public static void logExit(Object object, String methodName) {
		_log(LOG_EXIT, object, methodName, "", null);
	}

	/**
	 * Logs an exit for the given object/class and method name.
	 * 
	 * @param object
	 * @param message
	 */
	public static void logExit(Object object, String methodName, String message) {
		_log(LOG_EXIT, object, methodName, message, null);
	}

	/**
	 * Logs an error message for the given object/class and text. If an
	 * exception is given, its stack trace is written as well.
	 * 
	 * @param object
	 * @param methodName
	 * @param text
	 */
	public static void logError(Object object, String methodName, String text, Throwable exception) {
		_log(LOG_ERROR, object, methodName, text, exception);
	}

	/**
	 * Log an error message for the given object/class and text only.
	 * 
	 * @param loggingObject
	 * @param loggingMethod
	 * @param text
	 */
	public static void logError(Object loggingObject, String loggingMethod, String text) {
		_log(LOG_ERROR, loggingObject, loggingMethod, text, null);
	}

	/**
	 * Logs an error message for the given object/class and exception only.
	 * 
	 * @param object
	 * @param methodName
	 * @param exception
	 */
	public static void logError(Object object, String methodName, Throwable exception) {
		_log(LOG_ERROR, object, methodName, null, exception);
	}

	/**
	 * Logs a warning message for the given object/class and text.
	 * 
	 * @param object
	 * @param methodName
	 * @param text
	 */
	public static void logWarning(Object loggingObject, String loggingMethod, String text) {
		_log(LOG_WARNING, loggingObject, loggingMethod, text, null);
	}

	/**
	 * Logs an informational message for the given object/class and text.
	 * 
	 * @param loggingObject
	 * @param loggingMethod
	 * @param text
	 */
	public static void logInfo(Object loggingObject, String loggingMethod, String text) {
		_log(LOG_INFO, loggingObject, loggingMethod, text, null);
	}

	/**
	 * 
	 * @return boolean
	 */
	public static boolean isDebugLogged() {
		if (level >= LOG_DEBUG) {
			return true;
		}
		return false;
	}

	/**
	 * Logs a debug message for the given object/class and text.
	 * 
	 * @param loggingObject
	 * @param loggingMethod
	 * @param text
	 */
	public static void logDebug(Object loggingObject, String loggingMethod, String message) {
		_log(LOG_DEBUG, loggingObject, loggingMethod, message, null);
	}

	/**
	 * Logs to Console based on the type, object, text, and exception.
	 * 
	 * @param type
	 * @param loggingObject
	 * @param loggingMethod
	 * @param message
	 */
	private static void _log(int type, Object loggingObject, String loggingMethod, String text, Throwable exception) {
		if (type > level && level != LOG_DEBUG) {
			return;
		}

		StringBuffer st = new StringBuffer();
		st.append(getFormattedDateTime()).append(appId).append(" ");

		// Set the label of the type of message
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

		// Append the Object
		if (loggingObject != null) {
			String loggingObjectName = null;
			if (loggingObject instanceof Class) {
				loggingObjectName = ((Class<?>) loggingObject).getName();
			} else {
				loggingObjectName = loggingObject.getClass().getName();
			}
			st.append(loggingObjectName);
		}

		// append the method name
		if (loggingMethod != null && loggingMethod.length() > 0) {
			st.append(".").append(loggingMethod);
		}

		st.append(" ");

		// put the text with a white space in front of it
		if (text != null) {
			st.append(text).append(" ");
		}

		// Handle the exception.
		String exceptionText = null;
		if (exception != null) {
			if (text != null) {
				exceptionText = "\n" + getStackTraceAsString(exception);
			} else {
				exceptionText = getStackTraceAsString(exception);
			}
		}
		if (exceptionText != null) {
			st.append(exceptionText);
		}

		// convert buffer to string
		text = st.toString();

		// Print the text
		System.out.println(text);

	}

	/**
	 * Returns exception.printStackTrace as a string.
	 * 
	 * @param exception
	 *            Throwable
	 * @return String
	 */
	public static String getStackTraceAsString(Throwable exception) {
		if (exception == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(bytes, true);
		exception.printStackTrace(writer);
		return bytes.toString();
	}

	/**
	 * return a date time in this format: "[MM/dd/yy HH:mm:ss:SSS z] "
	 * 
	 * @return String
	 */
	private static String getFormattedDateTime() {
		DateFormat format = new SimpleDateFormat("[MM/dd/yy HH:mm:ss:SSS z] ");
		format.setTimeZone(TimeZone.getDefault());
		return format.format(new Date());
	}
}
