package com.ibm.ecm.extension;

import com.ibm.ecm.serviceability.Logger;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/*
 * Logger for plug-ins. Messages are logged under the application id extended with the plug-in id.
 */
public class PluginLogger {

	/** the logger appl id */
	private String applId;
	/**
	 * The level is copied from the global Logger when this object is built. Later global changes
	 * do not reach this instance; only setLogLevel changes it.
	 */
	private int level;

	/**
	 * Lower numbers are more severe. LOG_PERF and LOG_DEBUG share the value 4, so a level that
	 * enables one enables the other. Entry and exit sit above them at 5 and 6.
	 */
	public static final int LOG_ERROR = 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_PERF = 4;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_ENTRY = 5;
	public static final int LOG_EXIT = 6;
	public static final int LOG_DEV = 7;

	/**
	 * Logger constructor with the plugin as input.
	 * 
	 * @param plugin
	 *            The plugin for which this logger will be used
	 */
	public PluginLogger(Plugin plugin) {
		// The id is the application id, a dot and the plug-in id. For example, "nav" and plug-in
		// "Sample" give "nav.Sample", and a null plug-in gives "nav.unknown".
		applId = Logger.getAppId() + ".";
		level = Logger.getLogLevel();

		if (plugin != null) {
			applId += plugin.getId();
		} else {
			applId += "unknown";
		}
	}

	/**
	 * Logger constructor with the plugin id as input.
	 * 
	 * @param pluginId
	 *            The plugin id for which this logger will be used.
	 */
	public PluginLogger(String pluginId) {
		// Builds the same name as the Plugin constructor but takes the id directly; a null id also
		// becomes "unknown".
		applId = Logger.getAppId() + ".";
		level = Logger.getLogLevel();

		if (pluginId != null) {
			applId += pluginId;
		} else {
			applId += "unknown";
		}
	}

	/**
	 * @return The id of the plugin for which this logger is used.
	 */
	public String getPluginAppId() {
		return applId;
	}

	/**
	 * @return The log level of the plugin.
	 */
	public int getLogLevel() {
		return level;
	}

	/**
	 * @param level
	 *            The new log level for the plugin.
	 */
	public void setLogLevel(int level) {
		// Changes only this logger; the global Logger level is left alone.
		this.level = level;
	}

	/**
	 * @return true if debug messages should be logged for this plugin
	 */
	public boolean isDebugLogged() {
		// True at level 4 or above. That includes the performance level, because it shares the
		// value 4.
		return getLogLevel() >= LOG_DEBUG;
	}

	/**
	 * Log an entry message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 */
	public void logEntry(Object loggingObject, String methodName) {
		// Entry and exit overloads pass an empty string when no text is given, never null.
		_log(getPluginAppId(), LOG_ENTRY, loggingObject, methodName, "", null, null, null, null);
	}

	/**
	 * Log an entry message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 * @param request
	 *            The request corresponding to this call
	 */
	public void logEntry(Object loggingObject, String methodName, ServletRequest request) {
		// Overloads that take a request hand it to Logger. Session and context are always null
		// from this class.
		_log(getPluginAppId(), LOG_ENTRY, loggingObject, methodName, "", request, null, null, null);
	}

	/**
	 * Log an entry message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 * @param text
	 *            The optional text to be logged for this method
	 */
	public void logEntry(Object loggingObject, String methodName, String text) {
		_log(getPluginAppId(), LOG_ENTRY, loggingObject, methodName, text, null, null, null, null);
	}

	/**
	 * Log an entry message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            The optional text to be logged for this method
	 */
	public void logEntry(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), LOG_ENTRY, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * Log an exit message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 */
	public void logExit(Object loggingObject, String methodName) {
		_log(getPluginAppId(), LOG_EXIT, loggingObject, methodName, "", null, null, null, null);
	}

	/**
	 * Log an exit message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 * @param request
	 *            The request corresponding to this call
	 */
	public void logExit(Object loggingObject, String methodName, ServletRequest request) {
		_log(getPluginAppId(), LOG_EXIT, loggingObject, methodName, "", request, null, null, null);
	}

	/**
	 * Log an exit message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 * @param text
	 *            The optional text to be logged for this method
	 */
	public void logExit(Object loggingObject, String methodName, String text) {
		_log(getPluginAppId(), LOG_EXIT, loggingObject, methodName, text, null, null, null, null);
	}

	/**
	 * Log an exit message for a plug-in method.
	 * 
	 * @param loggingObject
	 *            The class for this method
	 * @param methodName
	 *            The method name
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            The optional text to be logged for this method
	 */
	public void logExit(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), LOG_EXIT, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log error messages. Object obj and methodName are the Object reference and meth0d
	 * name that caught the exception. Text is the optional message describing the exception.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param text
	 *            Optional message describing the exception.
	 * 
	 */
	public void logError(Object loggingObject, String methodName, String text) {
		// Error, warning, info and debug overloads differ only in the type constant and in which
		// of text, request and throwable they pass.
		_log(getPluginAppId(), LOG_ERROR, loggingObject, methodName, text, null, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log error messages. Object obj and methodName are the Object
	 * reference and meth0d name that caught the exception. Text is the optional message describing the exception.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            Optional message describing the exception.
	 * 
	 */
	public void logError(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), LOG_ERROR, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log error messages. Object obj and methodName are the Object reference and meth0d
	 * name that caught the exception. Throwable the optional exception thrown.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param throwable
	 *            Optional exception thrown.
	 */
	public void logError(Object loggingObject, String methodName, Throwable throwable) {
		// Overloads that take only a throwable pass null text rather than an empty string.
		_log(getPluginAppId(), LOG_ERROR, loggingObject, methodName, null, null, null, null, throwable);
	}

	/**
	 * This method provides a means for extensions to log error messages. Object obj and methodName are the Object
	 * reference and meth0d name that caught the exception. Throwable the optional exception thrown.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param request
	 *            The request corresponding to this call
	 * @param throwable
	 *            Optional exception thrown.
	 */
	public void logError(Object loggingObject, String methodName, ServletRequest request, Throwable throwable) {
		_log(getPluginAppId(), LOG_ERROR, loggingObject, methodName, null, request, null, null, throwable);
	}

	/**
	 * This method provides a means for extensions to log error messages. Object obj and methodName are the Object
	 * reference and meth0d name that caught the exception. Text is the optional message describing the exception.
	 * Throwable the optional exception thrown.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param text
	 *            Optional message describing the exception.
	 * @param throwable
	 *            Optional exception thrown.
	 */
	public void logError(Object loggingObject, String methodName, String text, Throwable throwable) {
		_log(getPluginAppId(), LOG_ERROR, loggingObject, methodName, text, null, null, null, throwable);
	}

	/**
	 * This method provides a means for extensions to log error messages. Object obj and methodName are the Object
	 * reference and meth0d name that caught the exception. Text is the optional message describing the exception.
	 * Throwable the optional exception thrown.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            Optional message describing the exception.
	 * @param throwable
	 *            Optional exception thrown.
	 */
	public void logError(Object loggingObject, String methodName, ServletRequest request, String text, Throwable throwable) {
		_log(getPluginAppId(), LOG_ERROR, loggingObject, methodName, text, request, null, null, throwable);
	}

	/**
	 * This method provides a means for extensions to log warning messages. Object obj and methodName are the Object reference and
	 * meth0d name that caught the exception. Text is the optional message describing the exception.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param text
	 *            Optional message describing the exception.
	 */
	public void logWarning(Object loggingObject, String methodName, String text) {
		_log(getPluginAppId(), LOG_WARNING, loggingObject, methodName, text, null, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log warning messages. Object obj and methodName are the Object
	 * reference and meth0d name that caught the exception. Text is the optional message describing the exception.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            Optional message describing the exception.
	 */
	public void logWarning(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), LOG_WARNING, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log information messages. Obj and methodName are the Object
	 * reference and meth0d name that caught the exception. Text is the message of the exception.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param text
	 *            Optional message describing the exception.
	 */
	public void logInfo(Object loggingObject, String methodName, String text) {
		_log(getPluginAppId(), LOG_INFO, loggingObject, methodName, text, null, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log information messages. Obj and methodName are the Object
	 * reference and meth0d name that caught the exception. Text is the message of the exception.
	 * 
	 * @param loggingObject
	 *            Object reference that caught the exception.
	 * @param methodName
	 *            Method name that caught the exception.
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            Optional message describing the exception.
	 */
	public void logInfo(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), LOG_INFO, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log debug messages. Obj and methodName are the Object reference
	 * and meth0d name that triggered the logging call. Text is the message of the debug information.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the debug logging call.
	 * @param methodName
	 *            Method name that triggered the debug logging call.
	 * @param text
	 *            Optional message describing what is being logged.
	 */
	public void logDebug(Object loggingObject, String methodName, String text) {
		// Debug messages use the value 4, the same as performance messages.
		_log(getPluginAppId(), LOG_DEBUG, loggingObject, methodName, text, null, null, null, null);
	}

	/**
	 * This method provides a means for extensions to log debug messages. Obj and methodName are the Object reference
	 * and meth0d name that triggered the logging call. Text is the message of the debug information.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the debug logging call.
	 * @param methodName
	 *            Method name that triggered the debug logging call.
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            Optional message describing what is being logged.
	 */
	public void logDebug(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), LOG_DEBUG, loggingObject, methodName, text, request, null, null, null);
	}

	/*
	 * Performance Logging
	 */

	/**
	 * This method logs performance information (the start time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName) {

		// A new Exception records the caller's stack at this point and goes to the logger as the
		// throwable. Nothing is thrown.
		Exception trace = new Exception();
		// Returns the Date that Logger._log gives back. Callers keep it and pass it later as start
		// to the elapsed-time overloads.
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, "", null, null, null, trace);
	}

	/**
	 * This method logs performance information (the start time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @param request
	 *            The request corresponding to this call
	 * 
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName, ServletRequest request) {
		Exception trace = new Exception();
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, "", request, null, null, trace);
	}

	/**
	 * This method logs performance information (the start time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @param text
	 *            The text to log
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName, String text) {
		Exception trace = new Exception();
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, text, null, null, null, trace);
	}

	/**
	 * This method logs performance information (the start time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @param request
	 *            The request corresponding to this call
	 * @param text
	 *            The text to log
	 * 
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName, ServletRequest request, String text) {

		Exception trace = new Exception();
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, text, request, null, null, trace);
	}

	/**
	 * This method logs performance information (the elapsed time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @param start
	 *            Specifies the starting time from which to begin performance measurements
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName, Date start) {

		String text = null;
		// With a null start no elapsed time is computed, and the logged text is null.
		if (start != null) {
			long end = System.currentTimeMillis();
			// Wall-clock difference in milliseconds. Example: a start at 1000 and a current time
			// of 1250 give 250, which Logger.formatElapsed turns into text.
			long elapsed = end - start.getTime();
			text = Logger.formatElapsed(elapsed);
		}

		Exception trace = new Exception();
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, text, null, null, null, trace);
	}

	/**
	 * This method logs performance information (the elapsed time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @param request
	 *            The request corresponding to this call
	 * @param start
	 *            Specifies the starting time from which to begin performance measurements
	 * 
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName, ServletRequest request, Date start) {

		String text = null;

		if (start != null) {
			long end = System.currentTimeMillis();
			// Same computation as the overload without a request. Only the request passed to the
			// logger differs.
			long elapsed = end - start.getTime();
			text = Logger.formatElapsed(elapsed);
		}

		Exception trace = new Exception();
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, text, request, null, null, trace);
	}

	/**
	 * This method logs performance information (the elapsed time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @param start
	 *            Specifies the starting time from which to begin performance measurements
	 * @param text
	 *            The text to log
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName, Date start, String text) {

		String action = null;
		// The elapsed text is computed only when a start is given.
		if (start != null) {
			long end = System.currentTimeMillis();
			long elapsed = end - start.getTime();
			action = Logger.formatElapsed(elapsed);
		}

		Exception trace = new Exception();
		// The elapsed text and the caller's text are joined directly, with no separator.
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, (action != null ? action : "") + (text != null ? text : ""), null, null, null, trace);
	}

	/**
	 * This method logs performance information (the elapsed time) for a specific methodName.
	 * 
	 * @param loggingObject
	 *            Object reference that triggered the logging call
	 * @param methodName
	 *            Associated to the logging call for which this method logs performance
	 * @param request
	 *            The request corresponding to this call
	 * @param start
	 *            Specifies the starting time from which to begin performance measurements
	 * @param text
	 *            Optional text to log.
	 * 
	 * @return The start time
	 */
	public Date logPerf(Object loggingObject, String methodName, ServletRequest request, Date start, String text) {

		String action = null;

		if (start != null) {
			long end = System.currentTimeMillis();
			long elapsed = end - start.getTime();
			action = Logger.formatElapsed(elapsed);
		}

		Exception trace = new Exception();
		// Joined the same way as the overload without a request.
		return _log(getPluginAppId(), LOG_PERF, loggingObject, methodName, (action != null ? action : "") + (text != null ? text : ""), request, null, null, trace);
	}

	/*
	 * Local--not for public use
	 */

	private Date _log(String appId, int logType, Object loggingObject, String methodName, String text, ServletRequest request,
			HttpSession session, ServletContext context, Throwable throwable) {

		// Every public method ends here. This logger's own level is passed, not the global one,
		// and session and context are always null.
		Date start = null;
		start = Logger._log(appId, logType, getLogLevel(), loggingObject, methodName, text, request, session, context, throwable,
				false);

		return start;
	}
}
