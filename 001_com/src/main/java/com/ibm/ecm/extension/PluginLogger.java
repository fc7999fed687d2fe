package com.ibm.ecm.extension;

import com.ibm.ecm.serviceability.Logger;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The <code>PluginLogger</code> logs messages through the application's Logger, under an application id that includes the plugin id.
 */
public class PluginLogger {
	/**
	 * Both fields are captured once at construction, so later changes to Logger's app id or level
	 * are not seen by this instance.
	 */
	private String applId = Logger.getAppId();
	private int level = Logger.getLogLevel();

	/**
	 * PluginLogger constructor.
	 * 
	 * @param plugin
	 *            The plugin instance.
	 */
	public PluginLogger(Plugin plugin) {
		if (plugin != null) {
			// The app id becomes Logger's id, a dot and the plugin id: "A" with plugin "p" gives
			// "A.p". With no plugin it ends in ".unknown".
			this.applId = this.applId + "." + plugin.getId();
		} else {
			this.applId = this.applId + ".unknown";
		}
	}

	/**
	 * Returns the plugin application id
	 * 
	 * @return The plugin application id.
	 */
	public String getPluginAppId() {
		// Returns the plugin-qualified id built in the constructor, not Logger's base id.
		return this.applId;
	}

	/**
	 * Returns the logging level.
	 * 
	 * @return The log level as defined by the Logger constants.
	 */
	public int getLogLevel() {
		// Starts at Logger's level at construction time and changes only through setLogLevel.
		return this.level;
	}

	/**
	 * Sets the logging level.
	 * 
	 * @param level
	 *            The log level, as defined by the Logger constants.
	 */
	public void setLogLevel(int level) {
		this.level = level;
	}

	/**
	 * Logs a method entry.
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 */
	public void logEntry(Object object, String methodName, ServletRequest request) {
		// Entry logs at level 5 and exit at 6. The overloads without text pass an empty string,
		// not null.
		_log(getPluginAppId(), 5, object, methodName, "", request, null, null, null); //$NON-NLS-1$
	}

	/**
	 * Logs a method entry.
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param text
	 *            The log text.
	 */
	public void logEntry(Object object, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), 5, object, methodName, text, request, null, null, null);
	}

	/**
	 * Logs a method exit.
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 */
	public void logExit(Object object, String methodName, ServletRequest request) {
		_log(getPluginAppId(), 6, object, methodName, "", request, null, null, null); //$NON-NLS-1$
	}

	/**
	 * Logs a method exit.
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param text
	 *            The log text.
	 */
	public void logExit(Object object, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), 6, object, methodName, text, request, null, null, null);
	}

	/**
	 * Logs an error at ERROR level
	 * 
	 * @param loggingObject
	 *            The object making the log statement.
	 * @param methodName
	 *            The method in which the error occurred.
	 * @param request
	 *            The user request.
	 * @param text
	 *            The error message.
	 */
	public void logError(Object loggingObject, String methodName, ServletRequest request, String text) {
		// Error uses level 1, warning 2 and debug 4, while info and the perf overloads all use 3.
		_log(getPluginAppId(), 1, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * Logs an error at ERROR level
	 * 
	 * @param loggingObject
	 *            The object making the log statement.
	 * @param methodName
	 *            The method in which the error occurred.
	 * @param request
	 *            The user request.
	 * @param throwable
	 *            The error.
	 */
	public void logError(Object loggingObject, String methodName, ServletRequest request, Throwable throwable) {
		// The message is null here; only the throwable is passed.
		_log(getPluginAppId(), 1, loggingObject, methodName, null, request, null, null, throwable);
	}

	/**
	 * Logs an error at ERROR level
	 * 
	 * @param loggingObject
	 *            The object making the log statement.
	 * @param methodName
	 *            The method in which the error occurred.
	 * @param request
	 *            The user request.
	 * @param message
	 *            The error message.
	 * @param throwable
	 *            The error.
	 */
	public void logError(Object loggingObject, String methodName, ServletRequest request, String message, Throwable throwable) {
		_log(getPluginAppId(), 1, loggingObject, methodName, message, request, null, null, throwable);
	}

	/**
	 * Logs a warning message at WARNING level
	 * 
	 * @param loggingObject
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param text
	 *            The warning message.
	 */
	public void logWarning(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), 2, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * Logs an information message at INFO level
	 * 
	 * @param loggingObject
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param text
	 *            The information message.
	 */
	public void logInfo(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), 3, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * Logs a debug message.
	 * 
	 * @param loggingObject
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param text
	 *            The debug message.
	 */
	public void logDebug(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getPluginAppId(), 4, loggingObject, methodName, text, request, null, null, null);
	}

	/**
	 * Logs the start timing of an operation for subsequent performance logging
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 */
	public Date logPerf(Object object, String methodName, ServletRequest request) {
		// Returns Logger's Date. Hand it to the overloads taking startTime to log elapsed time.
		return _log(getPluginAppId(), 3, object, methodName, "", request, null, null, new Exception()); //$NON-NLS-1$
	}

	/**
	 * Logs a performance message. Notice that this method does <b>not</b> compute elapsed time.
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param message
	 *            The log message.
	 */
	public Date logPerf(Object object, String methodName, ServletRequest request, String message) {
		// Unlike the startTime overloads, this logs the message as given, with no elapsed time.
		return _log(getPluginAppId(), 3, object, methodName, message, request, null, null, new Exception());
	}

	/**
	 * Logs the end timing of an operation for subsequent performance logging
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param startTime
	 *            The start time of the operation.
	 */
	public Date logPerf(Object object, String methodName, ServletRequest request, Date startTime) {
		// A null startTime throws NullPointerException. For example, a start at 1000 ms and a call
		// at 1250 ms give 250, which Logger.formatElapsed formats.
		long elapsedMilliseconds = System.currentTimeMillis() - startTime.getTime();
		String elapsedTime = Logger.formatElapsed(elapsedMilliseconds);
		return _log(getPluginAppId(), 3, object, methodName, elapsedTime, request, null, null, new Exception());
	}

	/**
	 * Logs the time elapsed since the start time, followed by the message.
	 * 
	 * @param object
	 *            The object making the log statement.
	 * @param methodName
	 *            The method making the log statement.
	 * @param request
	 *            The user request.
	 * @param startTime
	 *            The start time of the operation.
	 * @param message
	 *            The log message.
	 */
	public Date logPerf(Object object, String methodName, ServletRequest request, Date startTime, String message) {
		// Same elapsed computation and null rule as the overload without a message.
		long elapsedMilliseconds = System.currentTimeMillis() - startTime.getTime();
		String elapsedTime = Logger.formatElapsed(elapsedMilliseconds);
		// The message is appended straight after the formatted elapsed time, with no separator
		// added.
		return _log(getPluginAppId(), 3, object, methodName, elapsedTime + message, request, null, null, new Exception());
	}

	private Date _log(String appId, int level, Object target, String method, String msg, ServletRequest request, HttpSession session, ServletContext context, Throwable t) {
		// The instance level is passed as the threshold, so setLogLevel affects only this logger.
		return Logger._log(appId, level, getLogLevel(), target, method, msg, request, null, null, t);
	}
}
