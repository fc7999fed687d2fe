package com.ibm.ecm.serviceability;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.jaxrs.GlobalConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Application specific logging.<br>
 * <br>
 * Logging Levels:<br>
 * <br>
 * ERROR Error:<br>
 * This level should be used to report any type of error. This means any problem encountered by the
 * application that should have never happened. An error can be reported in many way. However, the
 * most common one is by explicitly throwing an error. This should be carefully controlled and
 * should only happen when an error has been detected.<br>
 * <br>
 * WARNING Warn:<br>
 * This level should be used to report an exception or a problem that should not have occurred or
 * should not have been sent to the Logger if an application was running under normal conditions.
 * This means an exception doesn't need to become a warning if the condition is caught and controlled
 * by the application logic.<br>
 * <br>
 * INFORMATIVE Info:<br>
 * This level should be used to report useful information about the internal state to the
 * application. This is generally useful to the administration team of the corporation.<br>
 * <br>
 * INFORMATIVE Perf:<br>
 * This level should be used to report performance information on the internal state to the
 * application when the application is running fine.<br>
 * <br>
 * DEBUG Debug:<br>
 * This level should be used to report useful debug information about the internal state. This is
 * generally only useful to an engineer in your team.<br>
 * <br>
 * ENTRY Entry:<br>
 * This level should be used to report the fact that a method was called at a specific time and
 * possibly with some information about the call.<br>
 * <br>
 * EXIT Exit:<br>
 * This level should be used to report the fact that a method returned at a specific time and
 * possibly with some information about the return value.<br>
 * <br>
 * For Development: DEV Dev<br>
 * The Logger prints logging information to System.out. Each line logged is preceded by:<br>
 * <br>
 * appId Level: [user(tenant) @ host] Class.Method() (optional msg)
 * 
 */
public class Logger {

	/**
	 * Prefix written after the optional timestamp block on every line; getAppId returns it and
	 * every helper passes it to _log.
	 */
	private static final String applicationId = "CIWEB";

	/**
	 * Lower numbers are more severe. _log writes a line when its type is at most the current
	 * level, or when the level is LOG_DEBUG or higher.
	 */
	public static final int LOG_ERROR = 1; // an error
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	/**
	 * Shares the value 3 with LOG_INFO, so the two cannot be told apart by number; __log prints
	 * the Perf label instead of Info only when an exception object is passed along, which the
	 * request-based logPerf variants supply.
	 */
	public static final int LOG_PERF = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_ENTRY = 5;
	public static final int LOG_EXIT = 6;
	public static final int LOG_DEV = 7;

	/**
	 * Default of 3 lets errors, warnings, info and perf lines through and blocks debug, entry,
	 * exit and dev lines unless a user or host list is active.
	 */
	protected static int logLevel = LOG_PERF;

	/**
	 * Stays null until the matching setter gets non-empty text; once set, the array can hold null
	 * slots at its end, which every reader skips.
	 */
	private static String[] _loggingIncludes = null;
	private static String[] _loggingExcludes = null;
	/**
	 * When either of these lists has entries, _log writes only lines whose context user or remote
	 * host matches one of them, and writes those whatever the level.
	 */
	private static String[] _userIds = null;
	private static String[] _hostNames = null;

	/**
	 * enable/disable appending the timestamp to each trace line
	 */
	public static boolean enableTimestamps = true;

	/**
	 * enable/disable HTTP parameter validation of the logging API
	 */
	public static boolean validateHttp = true;

	/**
	 * Name of the session attribute holding the remote host
	 */
	public static final String SESSION_REMOTE_HOST = "session_remote_host";

	/**
	 * Name of the parameter holding the userid at the HttpServletRequest level
	 */
	public static final String PARM_USERID = "userid";
	/**
	 * Name of the repositoryId at the HttpServletRequest level
	 */
	public static final String PARM_REPOSITORY_ID = "repositoryId";

	/**
	 * Name of the session attribute holding the userid
	 */
	public static final String SESSION_USERID = "session_userid";

	/**
	 * Name of the cached exception cache
	 */
	public static final String SESSION_EXCEPTION_CACHE = "session_exception_cache";

	/******************************************************************************************/

	/**
	 * Attribute key under which the logging context is stored
	 */
	private static String LOGGING_CONTEXT_KEY = "com.ibm.ecm.serviceability.LoggingContext";

	/**
	 * Used when no logging context is given
	 */
	private static LoggingContext NULL_CONTEXT = new LoggingContext(null, null, null);

	/**
	 * Get the current logging context, somewhere in the ServletRequest
	 * 
	 * @param request
	 * @return the logging context
	 */
	public static LoggingContext getLoggingContext(ServletRequest request) {
		// With a null request a fresh context is built and returned without being stored.
		// Otherwise the first call stores the context on the request, so later calls for the same
		// request get the same object with the values resolved at that first call.
		LoggingContext loggingContext = (LoggingContext) (request != null ? (LoggingContext) request.getAttribute(LOGGING_CONTEXT_KEY) : null);
		if (loggingContext == null) {
			loggingContext = new LoggingContext(request);
			if (request != null) {
				request.setAttribute(LOGGING_CONTEXT_KEY, loggingContext);
			}
		}
		return loggingContext;
	}

	/**
	 * Get the current logging context, somewhere in the HttpSession
	 * 
	 * @param session
	 * @return the logging context
	 */
	public static LoggingContext getLoggingContext(HttpSession session) {
		// The stored context lasts as long as the session and is resolved once, so a userid put in
		// the session after the first call is not picked up by this object.
		LoggingContext loggingContext = (LoggingContext) (session != null ? (LoggingContext) session.getAttribute(LOGGING_CONTEXT_KEY)
				: null);
		if (loggingContext == null) {
			loggingContext = new LoggingContext(session);
			if (session != null) {
				session.setAttribute(LOGGING_CONTEXT_KEY, loggingContext);
			}
		}
		return loggingContext;
	}

	/**
	 * Get the current logging context, somewhere in the ServletContext
	 * 
	 * @param servletContext
	 * @return the logging context
	 */
	public static LoggingContext getLoggingContext(ServletContext servletContext) {
		// Only the servlet context is used, so user, host and tenant resolve to "unknown" and only
		// the server info comes from the container; one context is shared by the whole
		// application.
		LoggingContext loggingContext = (LoggingContext) (servletContext != null ? 
				(LoggingContext) servletContext.getAttribute(LOGGING_CONTEXT_KEY) : null);
		if (loggingContext == null) {
			loggingContext = new LoggingContext(servletContext);
			if (servletContext != null) {
				servletContext.setAttribute(LOGGING_CONTEXT_KEY, loggingContext);
			}
		}
		return loggingContext;
	}

	/**
	 * Get a new logging context not associated with a servlet context
	 * 
	 * @return the logging context
	 */
	public static LoggingContext getLoggingContext() {
		// Built from nothing, so user, host and tenant are "unknown" and server info is the empty
		// string, which lets timestamps through.
		return new LoggingContext();
	}

	/******************************************************************************************/

	/**
	 * Retrieve the Application name
	 * 
	 * @return
	 */
	public static String getAppId() {
		return applicationId;
	}

	/**
	 * Set the log level if different from global control
	 * 
	 * @param level
	 */
	public static void setLogLevel(int level) {
		// No range check is made; any int is accepted and takes effect for every caller, because
		// the level is a single static field.
		logLevel = level;
	}

	/******************************************************************************************/

	private static final class SharedDateFormats {
		public SimpleDateFormat logDateFormat = null;

		SharedDateFormats() {
			// Month, day and two-digit year, then 24-hour time with milliseconds after a colon,
			// then the zone abbreviation, all in the JVM default zone.
			logDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS z");
			logDateFormat.setTimeZone(TimeZone.getDefault());
		}
	}

	/**
	 * One formatter per thread, because SimpleDateFormat keeps mutable state and is not
	 * thread-safe. Weak keys let an entry drop once its Thread object is no longer reachable, and
	 * the synchronized wrapper guards the map itself from concurrent puts.
	 */
	private final static Map<Thread, SharedDateFormats> localData = Collections
			.synchronizedMap(new WeakHashMap<Thread, SharedDateFormats>());

	private static SimpleDateFormat getLogDateFormat() {
		// The get and put are separate steps, but each thread only reads and writes its own key,
		// so two threads never compete for the same entry.
		SharedDateFormats sharedDateFormats = localData.get(Thread.currentThread());
		if (sharedDateFormats == null) {
			sharedDateFormats = new SharedDateFormats();
			localData.put(Thread.currentThread(), sharedDateFormats);
		}

		return sharedDateFormats.logDateFormat;
	}

	/******************************************************************************************/

	public static int getLogLevel() {
		return logLevel;
	}

	/******************************************************************************************/

	public static void setLogIncludes(HttpServletRequest request, String includes) {
		String methodName = "setLogIncludes";

		if ((includes != null) && (includes.length() > 0)) {
			// Splits on commas with no trimming, so " a" keeps its leading space. For example
			// "a,,b" yields three pieces, the empty middle one is skipped, and the array ends up
			// as a, b and a null slot; input "," yields no pieces and so an empty array.
			String[] result = includes.split(",");
			// The field is replaced before it is filled, so the logDebug call below is filtered
			// against only the entries added so far. Null or empty input skips all this and leaves
			// the current list in place.
			_loggingIncludes = new String[result.length];
			int y = 0;

			for (int i = 0; i < result.length; i++) {
				if (result != null && result[i] != null && result[i].length() > 0) {
					logDebug(Logger.class, methodName, request, "logging.class.includes[" + i + "]: " + result[i]);
					_loggingIncludes[y++] = result[i];
				}
			}
		}
	}

	public static String[] getLoggingIncludes() {
		// Returns null both when nothing was set and when the stored array has no slots, so
		// callers only need a null check.
		return ((_loggingIncludes != null) && (_loggingIncludes.length != 0)) ? _loggingIncludes : null;
	}

	/******************************************************************************************/

	public static void setLogExcludes(HttpServletRequest request, String excludes) {
		String methodName = "setLogExcludes";

		if ((excludes != null) && (excludes.length() > 0)) {
			// Same parsing as setLogIncludes: comma split, no trimming, empty pieces skipped,
			// leaving null slots at the end of the array.
			String[] result = excludes.split(",");

			_loggingExcludes = new String[result.length];
			int y = 0;

			for (int i = 0; i < result.length; i++) {
				if (result != null && result[i] != null && result[i].length() > 0) {
					logDebug(Logger.class, methodName, request, "logging.class.excludes[" + i + "]: " + result[i]);
					_loggingExcludes[y++] = result[i];
				}
			}
		}
	}

	public static String[] getLoggingExcludes() {
		// Null when unset or empty, which appendLoggingObjectInfo treats as no exclusions.
		return ((_loggingExcludes != null) && (_loggingExcludes.length != 0)) ? _loggingExcludes : null;
	}

	/******************************************************************************************/

	public static void setLogUserIds(HttpServletRequest request, String userIds) {
		String methodName = "setLogUserIds";

		if ((userIds != null) && (userIds.length() > 0)) {
			// Same comma parsing; the names are later matched exactly but ignoring case by
			// isNameInList.
			String[] result = userIds.split(",");

			_userIds = new String[result.length];
			int y = 0;

			for (int i = 0; i < result.length; i++) {
				if (result != null && result[i] != null && result[i].length() > 0) {
					logDebug(Logger.class, methodName, request, "logging.debug.users[" + i + "]: " + result[i]);
					_userIds[y++] = result[i];
				}
			}
		}
	}

	public static String[] getLoggingUserIds() {
		// A non-null result here switches _log into user/host filtering mode.
		return ((_userIds != null) && (_userIds.length != 0)) ? _userIds : null;
	}

	/******************************************************************************************/

	public static void setLogHostNames(HttpServletRequest request, String hostNames) {
		String methodName = "setLogHostNames";

		if ((hostNames != null) && (hostNames.length() > 0)) {
			// Same comma parsing as the other setters; the entries are compared with the context
			// remote host, which usually holds the client address from getRemoteAddr.
			String[] result = hostNames.split(",");
			_hostNames = new String[result.length];
			int y = 0;

			for (int i = 0; i < result.length; i++) {
				if (result != null && result[i] != null && result[i].length() > 0) {
					logDebug(Logger.class, methodName, request, "logging.debug.hosts[" + i + "]: " + result[i]);
					_hostNames[y++] = result[i];
				}
			}
		}
	}

	public static String[] getLoggingHostNames() {
		// A non-null result here also switches _log into user/host filtering mode.
		return ((_hostNames != null) && (_hostNames.length != 0)) ? _hostNames : null;
	}

	/******************************************************************************************/

	public static Date logEntry(Object loggingObject, String methodName, ServletRequest request) {
		// The returned Date is the start time to hand to the Date-taking logExit or logPerf
		// variants; it is null when the line was not written.
		return _log(getAppId(), LOG_ENTRY, getLogLevel(), loggingObject, methodName, "", request, null, null, null, true);
	}

	public static Date logEntry(Object loggingObject, String methodName, ServletRequest request, String message) {
		return _log(getAppId(), LOG_ENTRY, getLogLevel(), loggingObject, methodName, message, request, null, null, null, true);
	}

	public static Date logEntry(Object loggingObject, String methodName, LoggingContext loggingContext) {
		return _log(getAppId(), LOG_ENTRY, getLogLevel(), loggingObject, methodName, "", loggingContext, null, true);
	}

	public static Date logEntry(Object loggingObject, String methodName, LoggingContext loggingContext, String message) {
		return _log(getAppId(), LOG_ENTRY, getLogLevel(), loggingObject, methodName, message, loggingContext, null, true);
	}

	/******************************************************************************************/

	public static Date logEntry(Object loggingObject, String methodName, HttpSession session) {
		// Unlike the request and context variants, which pass an empty text, this one writes the
		// literal word Entry as the message.
		return _log(getAppId(), LOG_ENTRY, getLogLevel(), loggingObject, methodName, "Entry", null, session, null, null, true);
	}

	/******************************************************************************************/

	public static Date logEntry(Object loggingObject, String methodName, HttpSession session, String message) {
		return _log(getAppId(), LOG_ENTRY, getLogLevel(), loggingObject, methodName, message, null, session, null, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, ServletRequest request) {
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, "", request, null, null, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, ServletRequest request, String message) {
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, message, request, null, null, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, LoggingContext loggingContext) {
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, "", loggingContext, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, LoggingContext loggingContext, String message) {
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, message, loggingContext, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, ServletRequest request, Date date) {			
		// Elapsed time runs from the given Date to now; a null Date, such as one returned by a
		// logEntry that was filtered out, reports zero, shown as "(elapsed time: 0:0.000)".
		String elapsedInfo = "0";
		long elapsedTime = 0;
		if (date != null) {
			elapsedTime = System.currentTimeMillis() - date.getTime();
		}
		elapsedInfo = formatElapsed(elapsedTime);
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, elapsedInfo, request, null, null, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, ServletRequest request, Date date, String message) {			
		String elapsedInfo = "0";
		long elapsedTime = 0;
		if (date != null) {
			elapsedTime = System.currentTimeMillis() - date.getTime();
		}
		elapsedInfo = formatElapsed(elapsedTime);
		// The elapsed block comes first and the caller's message follows after a dash.
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, elapsedInfo + " - " + message, request, null, null, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, HttpSession session) {
		// Writes the literal word Exit as the message, matching the session logEntry.
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, "Exit", null, session, null, null, true);
	}

	/******************************************************************************************/

	public static void logExit(Object loggingObject, String methodName, HttpSession session, String message) {
		_log(getAppId(), LOG_EXIT, getLogLevel(), loggingObject, methodName, message, null, session, null, null, true);
	}

	/******************************************************************************************/

	public static void logError(Object loggingObject, String methodName, String text, Throwable exception) {
		// Without a request, session or context this variant does not add the exception to any
		// cache, and the line shows unknown for user, tenant and host.
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, null, null, null, exception, true);
	}

	/******************************************************************************************/

	public static void logError(Object loggingObject, String methodName, String text, LoggingContext loggingContext, Throwable exception) {
		// The exception is cached before _log runs, so it is cached even when the level or a
		// filter stops the line from being written.
		addExceptionToCache(loggingContext, null, null, exception);
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, loggingContext, exception, true);
	}

	/******************************************************************************************/

	public static void logError(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, request, null, null, null, true);
	}

	public static void logError(Object loggingObject, String methodName, LoggingContext loggingContext, String text) {
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, loggingContext, null, true);
	}

	/******************************************************************************************/

	public static void logError(Object loggingObject, String methodName, HttpSession session, String text) {
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, null, session, null, null, true);
	}

	/******************************************************************************************/

	public static void logError(Object loggingObject, String methodName, ServletRequest request, Throwable exception) {
		// With no session passed, the exception goes into the cache of the request's existing
		// session, if there is one.
		addExceptionToCache(null, request, null, exception);
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, null, request, null, null, exception, true);
	}

	public static void logError(Object loggingObject, String methodName, HttpSession session, Throwable exception) {
		addExceptionToCache(null, null, session, exception);
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, null, null, session, null, exception, true);
	}

	public static void logError(Object loggingObject, String methodName, LoggingContext loggingContext, Throwable exception) {
		addExceptionToCache(loggingContext, null, null, exception);
		// A null text is fine here; __log skips empty text and the stack trace follows the class
		// and method names.
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, null, loggingContext, exception, true);
	}

	/******************************************************************************************/

	public static void logError(Object loggingObject, String methodName, HttpSession session, String text, Throwable exception) {
		addExceptionToCache(null, null, session, exception);
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, null, session, null, exception, true);
	}

	/******************************************************************************************/

	public static void logError(Object loggingObject, String methodName, ServletRequest request, String text, Throwable exception) {
		addExceptionToCache(null, request, null, exception);
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, request, null, null, exception, true);
	}

	public static void logError(Object loggingObject, String methodName, LoggingContext loggingContext, String text, Throwable exception) {
		addExceptionToCache(loggingContext, null, null, exception);
		_log(getAppId(), LOG_ERROR, getLogLevel(), loggingObject, methodName, text, loggingContext, exception, true);
	}

	/******************************************************************************************/

	public static void logWarning(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getAppId(), LOG_WARNING, getLogLevel(), loggingObject, methodName, text, request, null, null, null, true);
	}

	public static void logWarning(Object loggingObject, String methodName, LoggingContext loggingContext, String text) {
		_log(getAppId(), LOG_WARNING, getLogLevel(), loggingObject, methodName, text, loggingContext, null, true);
	}

	/******************************************************************************************/

	public static void logWarning(Object loggingObject, String methodName, HttpSession session, String text) {
		_log(getAppId(), LOG_WARNING, getLogLevel(), loggingObject, methodName, text, null, session, null, null, true);
	}

	/******************************************************************************************/
	/******************************************************************************************/

	public static void logInfo(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getAppId(), LOG_INFO, getLogLevel(), loggingObject, methodName, text, request, null, null, null, true);
	}

	public static void logInfo(Object loggingObject, String methodName, LoggingContext loggingContext, String text) {
		_log(getAppId(), LOG_INFO, getLogLevel(), loggingObject, methodName, text, loggingContext, null, true);
	}

	/******************************************************************************************/

	public static void logInfo(Object loggingObject, String methodName, HttpSession session, String text) {
		_log(getAppId(), LOG_INFO, getLogLevel(), loggingObject, methodName, text, null, session, null, null, true);
	}

	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/

	public static Date logPerf(Object loggingObject, String methodName, ServletRequest request) {
		// The fresh Exception serves only to switch the label to Perf; its stack trace is never
		// printed because only LOG_ERROR lines print traces.
		return _log(getAppId(), LOG_PERF, getLogLevel(), loggingObject, methodName, "", request, null, null, new Exception(), true);
	}

	public static Date logPerf(Object loggingObject, String methodName, ServletRequest request, String message) {
		return _log(getAppId(), LOG_PERF, getLogLevel(), loggingObject, methodName, message, request, null, null, new Exception(), true);
	}

	public static Date logPerf(Object loggingObject, String methodName, LoggingContext loggingContext, String message) {
		// No exception is passed on this path, so __log labels the line Info rather than Perf.
		return _log(getAppId(), LOG_PERF, getLogLevel(), loggingObject, methodName, message, loggingContext, null, true);
	}

	public static Date logPerf(Object loggingObject, String methodName, ServletRequest request, Date date) {			
		String elapsedInfo = "0";
		long elapsedTime = 0;
		if (date != null) {
			elapsedTime = System.currentTimeMillis() - date.getTime();
		}
		elapsedInfo = formatElapsed(elapsedTime);
		// Returns a new Date so that consecutive perf calls can each measure from the previous
		// one.
		return _log(getAppId(), LOG_PERF, getLogLevel(), loggingObject, methodName, elapsedInfo, request, null, null, new Exception(), true);
	}

	public static Date logPerf(Object loggingObject, String methodName, ServletRequest request, Date date, String message) {			
		String elapsedInfo = "0";
		long elapsedTime = 0;
		if (date != null) {
			elapsedTime = System.currentTimeMillis() - date.getTime();
		}
		elapsedInfo = formatElapsed(elapsedTime);
		return _log(getAppId(), LOG_PERF, getLogLevel(), loggingObject, methodName, elapsedInfo + " - " + message, request, null, null, new Exception(), true);
	}

	public static Date logPerf(Object loggingObject, String methodName, LoggingContext loggingContext, Date date, String message) {			
		String elapsedInfo = "0";
		long elapsedTime = 0;
		if (date != null) {
			elapsedTime = System.currentTimeMillis() - date.getTime();
		}
		elapsedInfo = formatElapsed(elapsedTime);
		// Same elapsed formatting as the request variant, but with no exception passed, so the
		// label is Info.
		return _log(getAppId(), LOG_PERF, getLogLevel(), loggingObject, methodName, elapsedInfo + " - " + message, loggingContext, null, true);
	}

	
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/

	public static String formatElapsed(long millis) {
		StringBuffer sb = new StringBuffer();
		// Worked example for 125042 ms: 125 total seconds, 2 whole minutes worth 120 seconds, 5
		// seconds left over and 42 ms, giving "(elapsed time: 2:5.042)".
		long tlSeconds = millis / 1000L;		// total seconds
		int minutes = (int)tlSeconds / 60; 	// whole minutes
		int minuteSeconds = minutes * 60;		// compute seconds that make up the minutes
		int leftoverSeconds = (int)tlSeconds - minuteSeconds; 	// subtract minute seconds from total seconds to get leftover seconds
		int milliseconds = (int)millis % 1000;	// compute milliseconds
		// Only the milliseconds are zero-padded to three digits; seconds are not padded, so five
		// seconds prints as 5, not 05.
		String formattedMillis = String.format("%03d", milliseconds);
		sb.append("(elapsed time: ")
		.append(minutes)
		.append(":")
		.append(leftoverSeconds)
		.append(".")
		.append(formattedMillis)
		.append(")");
		return sb.toString();
	}

	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/

	public static boolean isDebugLogged() {
		// These checks only compare against the current level. At level 4 isEntryLogged and
		// isExitLogged return false, yet _log still writes entry and exit lines, because any level
		// of LOG_DEBUG or higher lets every type through.
		return (getLogLevel() >= LOG_DEBUG);
	}

	/******************************************************************************************/

	public static boolean isEntryLogged() {
		return (getLogLevel() >= LOG_ENTRY);
	}

	/******************************************************************************************/

	public static boolean isExitLogged() {
		return (getLogLevel() >= LOG_EXIT);
	}

	/******************************************************************************************/

	public static boolean isPerfLogged() {
		return (getLogLevel() >= LOG_PERF);
	}

	/**
	 * loggingObject - the object or class the debug output belongs to, methodName - name of the logging method, text - message to log
	 */
	/******************************************************************************************/

	public static void logDebug(Object loggingObject, String methodName, ServletRequest request, String text) {
		_log(getAppId(), LOG_DEBUG, getLogLevel(), loggingObject, methodName, text, request, null, null, null, true);
	}

	public static void logDebug(Object loggingObject, String methodName, LoggingContext loggingContext, String text) {
		_log(getAppId(), LOG_DEBUG, getLogLevel(), loggingObject, methodName, text, loggingContext, null, true);
	}

	/******************************************************************************************/

	public static void logDebug(Object loggingObject, String methodName, HttpSession session, String text) {
		_log(getAppId(), LOG_DEBUG, getLogLevel(), loggingObject, methodName, text, null, session, null, null, true);
	}

	public static void logDebug(Object loggingObject, String methodName, ServletContext context, String text) {
		_log(getAppId(), LOG_DEBUG, getLogLevel(), loggingObject, methodName, text, null, null, context, null, true);
	}

	/******************************************************************************************/

	private static boolean isNameInList(String name, String[] list) {
		// Matches the whole name ignoring case, not a prefix; null entries and a null or empty
		// list all give false.
		boolean found = false;

		if ((name != null) && (list != null) && (list.length > 0)) {
			for (String listName : list) {
				if (listName != null) {
					if (name.equalsIgnoreCase(listName)) {
						return true;
					}
				}
			}
		}

		return found;
	}

	private static boolean isDebugLoggingUser(String userid) {
		// The userid compared is the context's, which is "unknown" when nothing resolved, so a
		// list entry of unknown matches every unresolved user.
		return ((userid != null) && isNameInList(userid, getLoggingUserIds()));
	}

	private static boolean isDebugLoggingHost(String remoteHost) {
		return ((remoteHost != null) && isNameInList(remoteHost, getLoggingHostNames()));
	}

	/******************************************************************************************/
	/**
	 * _log - primary worker method given the basics
	 * 
	 * @param appId
	 * @param type
	 * @param level
	 * @param loggingObject
	 * @param methodName
	 * @param text
	 * @param request
	 * @param session
	 * @param context
	 * @param exception
	 * @param validate
	 * @return
	 */
	public static Date _log(String appId, int type, int level, Object loggingObject, String methodName, String text, ServletRequest request,
			HttpSession session, ServletContext context, Throwable exception, boolean validate) {
		// Builds a new context on every call instead of reusing the one stored under the attribute
		// key. Building it may store an exception cache in the session as a side effect, through
		// getExceptionCache.
		LoggingContext loggingContext = new LoggingContext(request, session, context);
		return _log(appId, type, level, loggingObject, methodName, text, loggingContext, exception, validate);
	}

	/**
	 * _log - primary worker method
	 * 
	 * @param appId
	 * @param type
	 * @param level
	 * @param loggingObject
	 * @param methodName
	 * @param text
	 * @param loggingContext
	 * @param validate
	 * @return
	 */
	private static Date _log(String appId, int type, int level, Object loggingObject, String methodName, String text,
			LoggingContext loggingContext, Throwable exception, boolean validate) {
		// Remains null on every path that writes nothing, which the Date-returning helpers pass
		// back to their callers.
		Date date = null;

		validate = false;

		// only perform validations if requested
		if ((validate) && (!validateParams(loggingObject, methodName))) {
			return null;
		}

		int _logType = type;
		int _logLevel = level;

		if (loggingContext == null) {
			// Shared all-unknown context, so no path below has to check for null.
			loggingContext = NULL_CONTEXT;
		}
		
		// Decided before any filtering, from the context's server info string.
		boolean generateTimestamp = includeTimestamp(loggingContext);
		
		// handle debug logging against trace or class logging
		if ((getLoggingUserIds() != null) || (getLoggingHostNames() != null)) {
			// check to see if the user or host is included
			if (!(isDebugLoggingUser(loggingContext.userId)) && !(isDebugLoggingHost(loggingContext.remoteHost))) {
				return null;
			}

			// Forcing both type and level to LOG_DEBUG makes the level check below always pass, so
			// matching users or hosts get every line whatever the global level; the label still
			// uses the original type.
			_logType = LOG_DEBUG;
			_logLevel = LOG_DEBUG;
		}

		// Worked example at the default level 3: error (1), warning (2) and info or perf (3) pass,
		// debug (4) does not. At level 4 or higher every type passes.
		if ((_logType <= _logLevel) || (_logLevel >= LOG_DEBUG)) { // check if a reason to log
			String loggingObjectName = null;

			if (loggingObject != null) {
				// A null result means the include or exclude filters rejected the class name, so
				// nothing is written and null is returned. A null loggingObject skips the filters
				// entirely.
				loggingObjectName = appendLoggingObjectInfo(loggingObject);
				if (loggingObjectName == null) {
					return null;
				}
			}

			// This Date is both the timestamp source and the value callers keep as a start time
			// for elapsed reporting.
			date = new Date();

			String timestamp = (generateTimestamp ? getTimestamp(date) : null);

			// The original type is passed rather than _logType, so a line forced through by the
			// user or host lists keeps its real label.
			__log(appId, type, timestamp, getFormattedUser(loggingContext), loggingObject, methodName, text, exception);
		}

		return date;
	}

	/******************************************************************************************/

	protected static void __log(String appId, final int _logType, String timestamp, String userInfo, Object loggingObject, String methodName,
			String text, Throwable exception) {

		StringBuffer st = new StringBuffer();

		// Both the global switch and a non-null timestamp are needed; the block reads as the
		// bracketed time, the eight-digit hex thread id and a fixed SystemOut marker.
		if (enableTimestamps && (timestamp != null)) {
			st.append("[")
			.append(timestamp)
			.append("] ")
			.append(getThreadId())
			.append(" SystemOut  O ");
		}
		
		st.append(appId);

		if (_logType == LOG_ERROR) {
			st.append(" Error: ");
		} else if (_logType == LOG_WARNING) {
			st.append(" Warn : ");
		} else if (_logType == LOG_INFO) {
			// Type 3 covers both info and perf, so the presence of an exception object is the only
			// thing that separates the two labels.
			if (exception != null) {
				st.append(" Perf : ");
			} else {
				st.append(" Info : ");
			}
		} else if (_logType == LOG_DEBUG) {
			st.append(" Debug: ");
		} else if (_logType == LOG_ENTRY) {
			st.append(" Entry: ");
		} else if (_logType == LOG_EXIT) {
			st.append(" Exit : ");
		} else if (_logType == LOG_DEV) {
			st.append(" Dev  : ");
		}

		// The user block comes from getFormattedUser and has no separating space before it, since
		// every label already ends with one.
		if (userInfo != null)
			st.append(userInfo);

		// The request number is added only at level 4 or higher and only when it is not -1.
		if (isDebugLogged()) {
			long reqNo = GlobalConfiguration.getInstance().getRequestNumber();
			if (reqNo != -1)
				st.append(" [REQUEST ").append(reqNo).append("]");
		}

		// Uses the unfiltered name, so a null loggingObject prints as null here.
		st.append(" ").append(appendLoggingObjectName(loggingObject));
		st.append(".").append(methodName).append("()");

		if ((text != null) && (text.length() > 0)) {
			st.append(" ").append(text);
		}

		// Only error lines print a stack trace, placed on the lines after the message using the
		// platform line separator.
		if (_logType == LOG_ERROR && exception != null) {
			String exceptionText = getStackTraceAsString(exception);
			if (exceptionText != null && exceptionText.length() > 0) {
				st.append(System.getProperty("line.separator")).append(exceptionText);
			}
		}

		System.out.println(st.toString());

		// Error lines with an exception are written twice, the whole text to standard output and
		// the same text to standard error.
		if (_logType == LOG_ERROR && exception != null) {
			System.err.println(st.toString());
		}

	}

	/******************************************************************************************/
	/**
	 * basic hygiene checks on parameter values
	 * 
	 * @param loggingObject
	 * @param methodName
	 * @return true if valid, false otherwise
	 */
	private static boolean validateParams(Object loggingObject, String methodName) {
		// ensure you have a loggingObject class name
		if (loggingObject == null) {
			System.out.println();
			// Reports the calling frame taken from the current thread's stack trace, framed by
			// blank lines, and makes the caller skip the line.
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			System.out.println(new StringBuffer().append("Logging error: ").append("CLASS NAME NOT PROVIDED @ ").append(ste[5].toString()));
			System.out.println();
			return false;
		}

		// ensure you have a methodName
		if (methodName == null || methodName.length() == 0) {
			System.out.println();
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			// Same report as the class-name check, for a null or empty method name.
			System.out.println(new StringBuffer().append("Logging error: ").append("METHOD NAME NOT PROVIDED @ ").append(ste[5].toString()));
			System.out.println();
			return false;
		}

		return true;
	}

	/**
	 * Format an exception as a string
	 * 
	 * @param exception
	 *            the application exception
	 * @return the stack trace as a string
	 */
	public static String getStackTraceAsString(Throwable exception) {
		// Returns null for a null exception; otherwise the full printed trace, including causes,
		// as one string.
		String stackTrace = null;

		if (exception != null) {
			PrintWriter writer = null;
			ByteArrayOutputStream bytes = null;

			try {
				bytes = new ByteArrayOutputStream();
				// Auto-flush is on, and printStackTrace writes with println, so the bytes are all
				// in the buffer before toString reads them.
				writer = new PrintWriter(bytes, true);
				exception.printStackTrace(writer);
				// Converts the bytes with the platform default charset, the same one the
				// PrintWriter used to encode them.
				stackTrace = bytes.toString();
			} // end try
			finally {
				if (writer != null) {
					// Closing the writer also closes the byte stream, and closing a
					// ByteArrayOutputStream has no effect, so the second close is harmless either
					// way.
					writer.close();
				}

				if (bytes != null)
					try {
						bytes.close();
					} catch (Exception e) {
						;
					}
			} // end finally
		}

		return stackTrace;
	}

	/******************************************************************************************/
	/******************************************************************************************/
	/******************************************************************************************/

	/**
	 * Apply the include/exclude filters to the loggingObject class name
	 * 
	 * @param loggingObject
	 * @return the class name, or null if filtered out
	 */
	protected static String appendLoggingObjectInfo(Object loggingObject) {
		// A non-null result is the class name that passed the filters; null means the line must be
		// dropped.
		if (loggingObject == null) {
			return null;
		}

		// An instance of an anonymous or local class has no canonical name, so a null name reaches
		// the filter, which returns null, and the line is dropped.
		return appendLoggingObjectInfo(appendLoggingObjectName(loggingObject));
	}

	protected static String appendLoggingObjectName(Object loggingObject) {
		if (loggingObject == null) {
			return null;
		}

		// A Class argument gives its binary name, such as Outer$Inner, while an instance gives its
		// canonical name, such as Outer.Inner, so the two forms differ for nested classes.
		if (loggingObject instanceof Class) {
			return ((Class) loggingObject).getName();
		}

		return loggingObject.getClass().getCanonicalName();
	}

	/**
	 * Apply the include/exclude prefix filters to the loggingObject class name
	 * 
	 * @param loggingObjectName
	 * @return the class name, or null if filtered out
	 */
	protected static String appendLoggingObjectInfo(String loggingObjectName) {
		// Filtering is by prefix. For example, with includes "com.example.*" and excludes
		// "com.example.util", the class com.example.Foo passes while com.example.util.Bar and
		// com.example.utility.Baz are both rejected.
		boolean includeMatchFound = false;
		String[] includes = getLoggingIncludes();

		// check if there are any includes expression to eval
		if ((includes != null) && (includes.length > 0)) {
			for (int i = 0; i < includes.length; i++) {
				// A trailing asterisk is stripped and the rest is used as a prefix; without an
				// asterisk the entry is still a prefix, so "com.example" also matches
				// com.examples.Foo.
				String include = (((includes[i] != null) && includes[i].endsWith("*")) ? includes[i].substring(0, includes[i].length() - 1)
						: includes[i]);

				if (include != null && loggingObjectName != null) {
					if (loggingObjectName.startsWith(include)) {
						includeMatchFound = true;
						break;
					}
				}
			}
		} else {
			// With no include list every name counts as included, so only the excludes can reject
			// it.
			includeMatchFound = true;
		}

		boolean excludeMatchFound = false;
		String[] excludes = getLoggingExcludes();

		// check if there are any excludes expression to eval
		if ((excludes != null) && (excludes.length > 0)) {
			for (int i = 0; i < excludes.length; i++) {
				String exclude = (((excludes[i] != null) && excludes[i].endsWith("*")) ? excludes[i].substring(0,
						excludes[i].length() - 1) : excludes[i]);

				if (exclude != null && loggingObjectName != null) {
					if (loggingObjectName.startsWith(exclude)) {
						excludeMatchFound = true;
						break;
					}
				}
			}
		}

		// A null name fails here whenever includes are set, and is returned as null otherwise;
		// either way the caller drops the line.
		if (includeMatchFound && !excludeMatchFound) {
			return loggingObjectName;
		}

		return null;
	}

	/******************************************************************************************/

	protected static String getTimestamp(Date date) {
		// Uses the calling thread's own formatter from getLogDateFormat, so concurrent calls never
		// share one.
		return getLogDateFormat().format(date).toString();
	}
	
	private static boolean includeTimestamp(LoggingContext loggingContext) {
		// Timestamps are left out when the upper-cased server info contains the marker text
		// checked here. serverInfo is never null after initialize, so the call needs no null
		// check.
		return (loggingContext != null ? (loggingContext.serverInfo.toUpperCase().indexOf("WEBSPHERE") == -1) : false);
	}

	public static String getThreadId() {
		// The thread id in lowercase hex padded to eight digits; for example id 42 becomes
		// 0000002a. It is also the key of the per-thread exception lists.
		return String.format("%08x", Thread.currentThread().getId());
	}

	private static String getFormattedUser(LoggingContext loggingContext) {
		// Context fields are filled with "unknown" by initialize, so context lines always show a
		// tenant, for example [unknown(unknown) @ unknown].
		return getFormattedUser(loggingContext.userId, loggingContext.remoteHost, loggingContext.tenantId);
	}

	public static String getFormattedUser(String userId, String clientHostName) {
		StringBuffer st = new StringBuffer();
		st.append("[");
		// Null parts become empty strings, so two nulls give "[ @ ]".
		st.append(userId != null ? userId : "");
		st.append(" @ ");
		st.append(clientHostName != null ? clientHostName : "");
		st.append("]");

		return st.toString();
	}

	public static String getFormattedUser(String userId, String clientHostName, String tenantId) {
		StringBuffer st = new StringBuffer();
		st.append("[");
		st.append(userId != null ? userId : "");
		// A null tenant leaves out the whole parenthesised part; for example user u1, tenant t1
		// and host h give "[u1(t1) @ h]".
		st.append(tenantId != null ? "(" + tenantId + ")" : "");
		st.append(" @ ");
		st.append(clientHostName != null ? clientHostName : "");
		st.append("]");

		return st.toString();
	}

	/**
	 * Retrieves the HttpSession object associated with the request
	 * 
	 * @param request
	 * 
	 * @return HttpSession object
	 */
	private static HttpSession getSession(ServletRequest request) {
		HttpSession session = null;

		try {
			// Passing false never creates a session; a non-HTTP request fails the cast, and that
			// exception, like any other here, yields null.
			session = ((HttpServletRequest) request).getSession(false);
		} catch (Exception exc) {
			;
		}

		return session;
	}

	private static void addExceptionToCache(LoggingContext loggingContext, ServletRequest request, HttpSession session, Throwable exception) {
		// A context takes priority, with the exception going into that context's cache; without
		// one, a session is used, either passed in or found from the request. With no exception
		// nothing happens.
		if ((exception != null) && (loggingContext != null)) {
			loggingContext.cacheException(exception);	
		} else if (exception != null) {
			if (session == null) {
				if ((request != null) && (request instanceof HttpServletRequest)) {
					session = getSession(request);
				}
			}

			if (session != null) {
				ConcurrentMap<String, LinkedList<Throwable>> exceptionCache = null;

				// Reuses the session's map when present and creates one when not; the unchecked
				// cast assumes the attribute holds this map type.
				if (session.getAttribute(SESSION_EXCEPTION_CACHE) != null) {
					exceptionCache = (ConcurrentMap<String, LinkedList<Throwable>>) session.getAttribute(SESSION_EXCEPTION_CACHE);
				}
				if (exceptionCache == null) {
					exceptionCache = new ConcurrentHashMap<String, LinkedList<Throwable>>();
				}

				// Stores the map back on every call, both for a newly created map and for one that
				// was already there.
				session.setAttribute(SESSION_EXCEPTION_CACHE, exceptionCache);

				// Exceptions are grouped by the hex thread id, so each thread appends to its own
				// list in the shared map.
				LinkedList<Throwable> exceptions = exceptionCache.get(Logger.getThreadId());

				if (exceptions == null) {
					exceptions = new LinkedList<Throwable>();
				}

				exceptions.add(exception);

				// The list is put back so that a newly created list is stored; an existing list is
				// simply replaced by itself.
				exceptionCache.put(Logger.getThreadId(), exceptions);
			}
		}
	}

	/******************************************************************************************/
	/******************************************************************************************/

	public static class LoggingContext implements Serializable {
		private static final long serialVersionUID = -5730971076171375731L;
		/**
		 * initialize replaces any null among these fields with "unknown" or an empty map, so once
		 * built none of them is null.
		 */
		protected String userId = null;
		protected String remoteHost = null;
		protected String serverInfo = null;
		/**
		 * When a session is found, this is the same map held in the session's cache attribute, so
		 * cacheException writes into the session's cache.
		 */
		protected ConcurrentMap<String, LinkedList<Throwable>> exceptionCache = null;
		protected String tenantId = null;

		private LoggingContext(ServletRequest request, HttpSession session, ServletContext context) {
			initialize(request, session, context);
		}

		private LoggingContext(ServletContext context) {
			initialize(null, null, context);
		}

		private LoggingContext(ServletRequest request) {
			initialize(request, null, null);
		}
		
		private LoggingContext(HttpSession session) {
			initialize(null, session, null);
		}

		private LoggingContext() {
			initialize(null, null, null);
		}

		/**
		 * Each part is resolved separately from the same inputs; a helper that finds nothing
		 * returns null, which is then defaulted below.
		 */
		private void initialize(ServletRequest request, HttpSession session, ServletContext context) {
			userId = getUserId(request, session);
			remoteHost = getRemoteHost(request, session);
			serverInfo = getServerInfo(request, session, context);
			exceptionCache = getExceptionCache(request, session);
			tenantId = getTenantId(request, session);

			userId = (userId == null ? "unknown" : userId);
			remoteHost = (remoteHost == null ? "unknown" : remoteHost);
			// getServerInfo returns an empty string rather than null when it finds nothing, so
			// "unknown" applies here only when a container itself returns null.
			serverInfo = (serverInfo == null ? "unknown" : serverInfo);
			exceptionCache = (exceptionCache == null ? new ConcurrentHashMap<String, LinkedList<Throwable>>() : exceptionCache);
			tenantId = (tenantId == null ? "unknown" : tenantId);
		}

		private String getServerInfo(ServletRequest request, HttpSession session, ServletContext context) {
			String serverInfo = "";
			HttpSession _session = session;
			
			// A passed session takes priority; otherwise the HTTP request's existing session is
			// used, and none is created.
			if ((session == null) && (request != null)) {
				if  (request instanceof HttpServletRequest) {
					_session = getSession(request);
					if (_session == null) {
						// An HTTP request without a session gets the marker text that
						// includeTimestamp looks for, so its lines carry no timestamp unless a
						// servlet context below overrides it.
						serverInfo = "WebSphere";
					}
				}
			}
			
			// A session's servlet context wins over the directly passed context.
			if ((_session != null) && (_session.getServletContext() != null)) {
				serverInfo = _session.getServletContext().getServerInfo();
			} else if (context != null) {
				serverInfo = context.getServerInfo(); 
			}

			return serverInfo;
		}

		private String getUserId(ServletRequest request, HttpSession session) {
			String userid = null;

			try {
				// Lookup order: request attribute, then request parameter, then the request's
				// existing session, then the passed session; the first non-empty value wins.
				userid = (request != null ? (String) request.getAttribute(PARM_USERID) : null);
				if (userid == null) {
					userid = (request != null ? request.getParameter(PARM_USERID) : null);
				}

				if ((userid == null) || (userid.length() == 0)) {
					HttpSession _session = null;

					if (request != null) {
						// A request without a session resets userid to null, so an empty parameter
						// value does not survive into the fallback.
						_session = getSession(request);

						if (_session != null) {
							userid = getUserId(_session);
						} else {
							userid = null;
						}
					}

					// The passed session is consulted only after the request route found nothing.
					if (((userid == null) || (userid.length() == 0)) && (session != null)) {
						_session = session;
						userid = getUserId(_session);
					}
				}
			} catch (Exception e) {
				// Any failure on the way, such as a bad cast of the attribute, gives null, which
				// initialize turns into "unknown".
				userid = null;
			}

			return userid;
		}

		private String getUserId(HttpSession session) {
			String userid = null;

			if (session != null) {
				try {
					// getAttribute throws IllegalStateException on an invalidated session, which
					// is treated as no userid.
					userid = (String) session.getAttribute(SESSION_USERID);
				} catch (IllegalStateException e) {
					userid = null;
				}

				// An empty string is normalised to null so callers can rely on a single null
				// check.
				if (userid == null || userid.length() == 0) {
					userid = null;
				}
			}

			return userid;
		}

		/******************************************************************************************/

		private String getRemoteHost(ServletRequest request, HttpSession session) {
			String remoteHost = null;

			try {
				// The client address comes first; the session attribute is only a fallback for a
				// null or empty address.
				remoteHost = (request != null ? request.getRemoteAddr() : null);

				if (remoteHost == null || remoteHost.length() == 0) {
					HttpSession _session = null;
					// With a request present, only the request's own session is consulted; the
					// passed session is used only when there is no request.
					if (request != null) {
						_session = getSession(request);
						if (_session != null) {
							remoteHost = (String) _session.getAttribute(SESSION_REMOTE_HOST);
						}
					} else if ((session != null) && (session != null)) {
						_session = session;
						remoteHost = (String) _session.getAttribute(SESSION_REMOTE_HOST);
					}
				}
			} catch (Exception e) {
				remoteHost = null;
			}

			return remoteHost;
		}

		private ConcurrentMap<String, LinkedList<Throwable>> getExceptionCache(ServletRequest request, HttpSession session) {
			ConcurrentHashMap<String, LinkedList<Throwable>> _exceptionCache = null;
			HttpSession _session = session;
			
			// Same session choice as getServerInfo: the passed session, or else the HTTP request's
			// existing one.
			if ((session == null) && (request != null)) {
				if  (request instanceof HttpServletRequest) {
					_session = getSession(request);
				}
			}
			
			if (_session != null) {
				// Creates and stores an empty map on first use, so that later caching through this
				// context and through addExceptionToCache shares one map per session.
				if (_session.getAttribute(SESSION_EXCEPTION_CACHE) != null) {
					_exceptionCache = (ConcurrentHashMap<String, LinkedList<Throwable>>) _session.getAttribute(SESSION_EXCEPTION_CACHE);
				} else {
					_exceptionCache = new ConcurrentHashMap<String, LinkedList<Throwable>>();
					_session.setAttribute(SESSION_EXCEPTION_CACHE, _exceptionCache);
				}
			}
			return _exceptionCache;
		}

		public String getUserId() {
			// The fields are never null after initialize, so in practice these getters return the
			// stored value.
			return userId != null ? userId : "unknown";
		}

		public String getRemoteHost() {
			return remoteHost != null ? remoteHost : "unknown";
		}

		/**
		 * get the cache of exceptions cached by this context
		 * 
		 * @return
		 */
		public ConcurrentMap<String, LinkedList<Throwable>> getExceptionCache() {
			return exceptionCache;
		}

		/**
		 * add the exception to the cache
		 */
		public void cacheException(Throwable exception) {
			// Appends under the current thread's id; a context from NULL_CONTEXT or with no
			// session keeps its exceptions only in its own map.
			if (exceptionCache != null) {
				LinkedList<Throwable> exceptions = exceptionCache.get(Logger.getThreadId());
				if (exceptions == null) {
					exceptions = new LinkedList<Throwable>();
				}

				exceptions.add(exception);

				// Put back so that a newly created list is stored; an existing list is replaced by
				// itself.
				exceptionCache.put(Logger.getThreadId(), exceptions);
			}
		}

		public String getTenantId() {
			return tenantId != null ? tenantId : "unknown";
		}

		private String getTenantId(ServletRequest request, HttpSession session) {
			String tenantId = null;

			try {
				if ((request != null) && (request instanceof HttpServletRequest)) {
					// The tenant is resolved only from an HTTP request; session- or context-only
					// contexts end up with "unknown", and any exception from the helper also gives
					// null.
					tenantId = GlobalConfigHelper.getTenantId((HttpServletRequest) request);
				}
			} catch (Exception e) {
				tenantId = null;
			}

			return tenantId;
		}

	}
}
