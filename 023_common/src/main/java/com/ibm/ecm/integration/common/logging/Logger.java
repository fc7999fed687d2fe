/*
 * Wraps a commons-logging Log and puts the caller's method name in front of each message before
 * passing it to the matching level method of that Log. Each level has a plain variant and a
 * Throwable variant. entry and exit write trace-level "Entry" and "Exit" lines. The is...Enabled
 * methods forward to the wrapped Log, so callers can skip building costly messages. getLoggerImpl
 * exposes the wrapped Log, which Log4JUtil uses to reach the underlying log4j logger.
 */
package com.ibm.ecm.integration.common.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Logger {

	private Log logImpl = null;
	private String className = null;

	public Logger(Class clazz) {
		// A null class falls back to a log named after Logger itself, and in that case className
		// stays null.
		logImpl = LogFactory.getLog(clazz != null ? clazz : Logger.class);
		if (clazz != null)
			className = clazz.getName();
	}

	public Logger(String className) {

		logImpl = LogFactory.getLog(className);

		// Also prints every attribute of the default LogFactory to standard output, one "name =
		// value" line each, whenever a Logger is built from a name.
		String[] attrs = LogFactory.getFactory().getAttributeNames();

		for (int i = 0; i < attrs.length; i++)
			System.out
					.println((attrs[i] + " = " + LogFactory.getFactory()
							.getAttribute(attrs[i])));

		this.className = className;
	}

	/**
	 * Leaves className null.
	 */
	public Logger() {
		logImpl = LogFactory.getLog(Logger.class);
	}

	public void debug(String methodName, String message) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.debug(completeMessage);
	}

	public void debug(String methodName, String message, Throwable t) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.debug(completeMessage, t);
	}

	public void error(String methodName, String message) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.error(completeMessage);
	}

	public void error(String methodName, String message, Throwable t) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.error(completeMessage, t);
	}

	public void fatal(String methodName, String message) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.fatal(completeMessage);
	}

	public void fatal(String methodName, String message, Throwable t) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.fatal(completeMessage, t);
	}

	public void warn(String methodName, String message) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.warn(completeMessage);
	}

	public void warn(String methodName, String message, Throwable t) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.warn(completeMessage, t);
	}

	public void info(String methodName, String message) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.info(completeMessage);
	}

	public void info(String methodName, String message, Throwable t) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.info(completeMessage, t);
	}

	public void trace(String methodName, String message) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.trace(completeMessage);
	}

	/**
	 * Logs at trace level, so nothing appears unless trace is enabled for this log.
	 */
	public void entry(String methodName) {
		trace(methodName, "Entry");
	}

	public void exit(String methodName) {
		trace(methodName, "Exit");
	}

	public void trace(String methodName, String message, Throwable t) {
		String completeMessage = formatMessage(methodName, message);
		logImpl.trace(completeMessage, t);
	}

	public boolean isDebugEnabled() {
		return logImpl.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return logImpl.isErrorEnabled();
	}

	public boolean isFatalEnable() {
		return logImpl.isFatalEnabled();
	}

	public boolean isInfoEnabled() {
		return logImpl.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		return logImpl.isTraceEnabled();
	}

	public boolean isWarnEnabled() {
		return logImpl.isWarnEnabled();
	}

	/**
	 * Builds "method  message" with two spaces between the parts, so ("save", "done") gives "save
	 * done". A null or empty method name gives just the message. A null message leaves only the
	 * prefix, so ("save", null) gives "save  " and (null, null) gives "".
	 */
	private String formatMessage(String methodName, String message) {
		StringBuffer sb= new StringBuffer();
		if (methodName != null && methodName.length() > 0) {
			sb.append(methodName).append("  ");
		}

		if (message != null) {
			sb.append(message);
		}
		return sb.toString();
	}

	public Log getLoggerImpl() {
		return logImpl;
	}

}
