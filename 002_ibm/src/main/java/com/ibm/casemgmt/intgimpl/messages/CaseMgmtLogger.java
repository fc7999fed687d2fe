package com.ibm.casemgmt.intgimpl.messages;

import org.apache.commons.logging.Log;

/**
 * Static helpers through which the case management code writes to its commons-logging Log:
 * each call checks the level of the given Log first, so a message below the enabled level costs
 * nothing more than the check.
 */
public final class CaseMgmtLogger
{
	private CaseMgmtLogger()
	{
	}

	public static void trace(Log log, Object message)
	{
		if (log != null && log.isTraceEnabled())
			log.trace(message);
	}

	public static void trace(Log log, Object message, Throwable t)
	{
		if (log != null && log.isTraceEnabled())
			log.trace(message, t);
	}

	public static void info(Log log, Object message)
	{
		if (log != null && log.isInfoEnabled())
			log.info(message);
	}

	/**
	 * Logs at info level with the name of the source class in front of the message.
	 */
	public static void info(Log log, String sourceClass, String message)
	{
		if (log != null && log.isInfoEnabled())
			log.info(sourceClass + ": " + message);
	}

	public static void warn(Log log, Object message)
	{
		if (log != null && log.isWarnEnabled())
			log.warn(message);
	}

	public static void warn(Log log, Object message, Throwable t)
	{
		if (log != null && log.isWarnEnabled())
			log.warn(message, t);
	}

	public static void error(Log log, Object message)
	{
		if (log != null && log.isErrorEnabled())
			log.error(message);
	}

	public static void error(Log log, Object message, Throwable t)
	{
		if (log != null && log.isErrorEnabled())
			log.error(message, t);
	}

	/**
	 * Traces the entry into a method, as "ENTRY className.methodName".
	 */
	public static void entering(Log log, String className, String methodName)
	{
		if (log != null && log.isTraceEnabled())
			log.trace("ENTRY " + className + "." + methodName);
	}

	/**
	 * Traces the return from a method, as "RETURN className.methodName".
	 */
	public static void exiting(Log log, String className, String methodName)
	{
		if (log != null && log.isTraceEnabled())
			log.trace("RETURN " + className + "." + methodName);
	}

	/**
	 * Records, at debug level, an exception that the caller is about to throw.
	 */
	public static void throwing(Log log, Object message, Throwable t)
	{
		if (log != null && log.isDebugEnabled())
			log.debug("THROW " + message, t);
	}
}
