package com.ibm.ecm.servicability;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This logger can be used to log messages to standard output.
 * A message is logged if its level is at or below the level that was set,
 * or if the level that was set is DEBUG.
 *
 * The format of the logged messages is as follows:
 *
 * Date : Application Id : Level : Logging Object Name : Message Text
 *
 * Date and time use the default time zone.
 */
public final class ViewerLogger
{
	private static final String appId = "CIWEB";
	private static final int LOG_ERROR = 1;
	private static final int LOG_WARNING = 2;
	private static final int LOG_INFO = 3;
	private static final int LOG_DEBUG = 4;
	private static final int LOG_ENTRY = 5;
	private static final int LOG_EXIT = 6;
	/**
	 * Levels run from 1 (error) to 6 (exit), with lower numbers more severe.
	 */
	private static int level = LOG_INFO;
	private static String[] _loggingIncludes = null;
	private static String[] _loggingExcludes = null;

	/**
	 * Static method which allows setting the logging level.
	 *
	 * @param logLevel the level which will be used
	 */
	public static void setLogLevel( int logLevel ) {
		// No range check is made. For example, 0 drops every message and 4 lets all six kinds
		// through.
		level = logLevel;
	}


	/**
	 * Static method which returns the logging level.
	 */
	public static int getLogLevel( ) {
		return level;
	}

	/**
	 * Set the logging inclusion list.
	 * @param includes comma separated list of includes
	 */
	public static void setLogIncludes( String includes ) {
		String methodName = "setLogIncludes";
		// Convert csv string to string array
		if ( includes != null && includes.length() > 0 ) {
			// Parts are not trimmed, so "a, b" keeps " b". Empty parts from leading or doubled
			// commas are skipped; y counts the kept ones while i tracks the input position shown
			// in the debug line. Null or empty input keeps the previous list.
			String[] result = includes.split(",");
			_loggingIncludes = new String[result.length];
			int y = 0;
			for ( int i = 0; i < result.length; i++ ) {
				// make sure no empty elements come through from a starting comma
				if ( result != null && result[i] != null && result[i].length() > 0 ) {
					_loggingIncludes[y++] = result[i];
					logDebug(ViewerLogger.class, methodName, "logging includes["+i+"]: " + result[i] );
				}
			}
		}
	}

	/**
	 * Get the logging includes list
	 * @return the includes, or null if none are set
	 */
	public static String[] getLoggingIncludes() {
		// Returns null both when the list was never set and when it has no elements, so callers
		// need only one check.
		return ((_loggingIncludes != null && _loggingIncludes.length != 0) ? _loggingIncludes : null);
	}

	/**
	 * Set the logging exclude list.
	 * @param excludes comma separated list of excludes
	 */
	public static void setLogExcludes( String excludes ) {
		String methodName = "setLogExcludes";
		// Convert csv string to string array
		if ( excludes != null && excludes.length() > 0 ) {
			// The same rules as the includes: untrimmed parts, empty parts skipped, and null or
			// empty input keeps the previous list.
			String[] result = excludes.split(",");
			_loggingExcludes = new String[result.length];
			int y = 0;
			for ( int i = 0; i < result.length; i++ ) {
				// make sure no empty elements come through from a starting comma
				if ( result != null && result[i] != null && result[i].length() > 0 ) {
					_loggingExcludes[y++] = result[i];
					logDebug(ViewerLogger.class, methodName, "logging excludes["+i+"]: " + result[i] );
				}
			}
		}
	}

	/**
	 * Get the logging exclude list
	 * @return the excludes, or null if none are set
	 */
	public static String[] getLoggingExcludes() {
		return ((_loggingExcludes != null && _loggingExcludes.length != 0) ? _loggingExcludes : null);
	}

	/**
	 * Static method which allows logging an ENTRY to a method.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 */
	public static void logEntry( Object loggingObject, String loggingMethod )
	{
		_log(LOG_ENTRY, loggingObject, loggingMethod, "", null);
	}

	/**
	 * Static method which allows logging an ENTRY to a method with parm info.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 * @param text Text string of info to log
	 */
	public static void logEntry( Object loggingObject, String loggingMethod, String text )
	{
		_log(LOG_ENTRY, loggingObject, loggingMethod, text, null);
	}

	/**
	 * Static method which allows logging an EXIT from a method.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 */
	public static void logExit( Object loggingObject, String loggingMethod )
	{
		_log(LOG_EXIT, loggingObject, loggingMethod, "", null);
	}

	/**
	 * Static method which allows logging an EXIT from a method with return value info.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 * @param text Text string of info to log
	 */
	public static void logExit( Object loggingObject, String loggingMethod, String text )
	{
		_log(LOG_EXIT, loggingObject, loggingMethod, text, null);
	}

	/**
	 * Static method which allows logging an error message.
	 *
	 * @param object Object to use for logging. Can be "null".
	 * @param methodName Method to use for logging. Can be "null".
	 * @param text Error text
	 * @param exception Throwable used for additional info in the log
	 */
	public static void logError( Object object, String methodName, String text, Throwable exception )
	{
		ViewerLogger._log(LOG_ERROR, object, methodName, text, exception );
	}

	/**
	 * Static method which allows logging an error message.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 * @param errorText Error text
	 */
	public static void logError( Object loggingObject, String loggingMethod, String errorText )
	{
		_log(LOG_ERROR, loggingObject, loggingMethod, errorText, null);
	}

	/**
	 * Static method which allows logging an error message.
	 *
	 * @param object Object to use for logging. Can be "null".
	 * @param methodName Method to use for logging. Can be "null".
	 * @param exception Throwable used for additional info in the log
	 */
	public static void logError( Object object, String methodName, Throwable exception )
	{
		ViewerLogger._log(LOG_ERROR, object, methodName, null, exception );
	}

	/**
	 * Static method which allows logging a warning message.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 * @param text Text string of info to log
	 */
	public static void logWarning( Object loggingObject, String loggingMethod, String text )
	{
		_log(LOG_WARNING, loggingObject, loggingMethod, text, null);
	}

	/**
	 * Static method which allows logging an informational message.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 * @param text Text string of info to log
	 */
	public static void logInfo( Object loggingObject, String loggingMethod, String text )
	{
		_log(LOG_INFO, loggingObject, loggingMethod, text, null);
	}


	/**
	 * Static method which tells whether debug messages are logged.
	 *
	 * @return true if the level is DEBUG or higher
	 */
	public static boolean isDebugLogged( )
	{
		// This is also true at levels 5 and 6, although _log treats only level 4 as logging
		// everything.
		return (level >= LOG_DEBUG);
	}


	/**
	 * Static method which allows logging a debug message.
	 *
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 * @param text Text string of info to log
	 */
	public static void logDebug( Object loggingObject, String loggingMethod, String text )
	{
		_log(LOG_DEBUG, loggingObject, loggingMethod, text, null);
	}

	/**
	 * Private method which allows logging a message

	 * @param type type of message to log
	 * @param loggingObject Object to use for logging. Can be "null".
	 * @param loggingMethod Method to use for logging. Can be "null".
	 * @param text Text string of info to log
	 * @param t Throwable used for additional info in the log
	 */
	private static void _log( int type, Object loggingObject, String loggingMethod, String text, Throwable t)
	{
		// If we should not log, just return. At DEBUG level every message is logged.
		if ( type > level && level != LOG_DEBUG ) return;

		// Past the check above: at level INFO (3), error, warning and info pass and debug (4) is
		// dropped. At level 4 all six kinds pass. At level 5, entry passes but exit (6) is
		// dropped.
		StringBuffer st = new StringBuffer();

		st.append(getFormattedDateTime()).append(appId).append(" ");

		if ( type == LOG_ERROR ) st.append("Error: ");
		else if ( type == LOG_WARNING ) st.append("Warn : ");
		else if ( type == LOG_INFO ) st.append("Info : ");
		else if ( type == LOG_DEBUG ) st.append("Debug: ");
		else if ( type == LOG_ENTRY ) st.append("Entry: ");
		else if ( type == LOG_EXIT ) st.append("Exit : ");

		if ( loggingObject != null ) {
			String loggingObjectName = null;
			// A Class passed in is named as itself, so static callers log their own class rather
			// than java.lang.Class.
			if ( loggingObject instanceof Class ) {
				loggingObjectName = ((Class)loggingObject).getName();
			}
			else {
				loggingObjectName = loggingObject.getClass().getName();
			}
			st.append(loggingObjectName);
		}

		if ( loggingMethod != null && loggingMethod.length() > 0 ) {
			st.append(".").append(loggingMethod);
		}

		st.append(" ");

		if ( text != null ) st.append(text).append(" ");

		String exceptionText = null;
		if ( t != null ) {
			exceptionText = getStackTraceAsString(t);
		}

		if ( exceptionText != null ) {
			// The trace starts on a new line only when text precedes it; without text it follows
			// the method name directly.
			if ( text != null ) st.append("\n");
			st.append(exceptionText);
		}

		text = st.toString();

		// The whole message, stack trace included, is written by a single println.
		System.out.println(text);

	}

	/**
	 * Formats a stack trace
	 *
	 * @param t Throwable to format
	 * @return string version of the throwable, or null if it is null
	 */
	public static String getStackTraceAsString(Throwable t)
	{
		if (t != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// printStackTrace writes through println, so autoflush moves every line into the
			// buffer before toString reads it. toString decodes with the platform default charset.
			PrintWriter writer = new PrintWriter(bytes, true);
			t.printStackTrace(writer);
			return bytes.toString();
		}
		return null;
	}

	/**
	 * Returns formatted default date time
	 */
	private static String getFormattedDateTime()
	{
		// A new SimpleDateFormat is built per call because that class holds mutable state and is
		// not safe to share across threads. The trailing space in the pattern separates the stamp
		// from the app id.
		final DateFormat format = new SimpleDateFormat("[MM/dd/yy HH:mm:ss:SSS z] ");
		format.setTimeZone(TimeZone.getDefault());
		return format.format(new Date());
	}
}
