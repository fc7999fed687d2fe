/*
 * Static logging facade that writes each event to standard output, either in a bracketed plain
 * format or as serialized JSON, and also to standard error for errors that carry a throwable.
 * Every public log method leads into _log. It resolves a per-thread LoggingContext (user, remote
 * address, tenant, metadata, exception cache) from a request, a session or thread storage. It then
 * applies the level check, the optional debug user and remote address allow lists and the class
 * include/exclude prefixes, and formats the entry. Configuration lives in mutable static fields,
 * set by initialize and the set methods and shared by all threads. A context built from a request
 * or session is bound to the current thread until releaseLoggingContext removes it; without one, a
 * shared empty context drops metadata and cached exceptions.
 */
package com.ibm.ecm.serviceability;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Logger 
{
    private static final String applicationId = "CIWEB";

	// log levels
    public static final int LOG_ERROR = 1;
    /**
     * Lower numbers are more severe. _log drops an entry whose type exceeds the configured level,
     * but only while that level is below LOG_DEBUG.
     */
    public static final int LOG_WARNING = 2;
    public static final int LOG_INFO = 3;
    public static final int LOG_DEBUG = 4;
    /**
     * Perf entries share the value 4 with debug, so they pass or fail exactly the same checks and
     * carry the Debug label.
     */
    public static final int LOG_PERF = LOG_DEBUG;
    public static final int LOG_ENTRY = 5;
    public static final int LOG_EXIT = 6;
    // for developers only
    public static final int LOG_DEV = 7;

    // system property holding the default log level
    private static final String DEFAULT_LOG_LEVEL = "com.ibm.ecm.serviceability.defaultLogLevel"; //$NON-NLS-1$

    /**
     * A missing or non-numeric system property makes parseInt throw, and the exception is
     * swallowed. The level then comes from Statics, where a negative value means none and falls
     * back to LOG_INFO. A property of 5 yields 5 whatever Statics holds.
     */
    private static final int getDefaultLogLevel() {
        try {
            String level = System.getProperty(DEFAULT_LOG_LEVEL);
            return Integer.parseInt(level);
        } catch (Exception e) {
            // ignore
        }
        int currentLogLevel = Statics.getCurrentLogLevel();
        return currentLogLevel > -1 ? currentLogLevel : LOG_INFO;
    }
    
    /**
     * Computed once at class load, before the static block prints it; every log call reads it
     * without synchronization, and setLogLevel replaces it.
     */
    protected static int logLevel = getDefaultLogLevel();

    static {
        System.out.println("Default log level = " + logLevel); //$NON-NLS-1$
    }

    private static final String OUTPUT_FORMAT = "com.ibm.ecm.serviceability.logOutputFormat";
    
    /**
     * Stays SIMPLE until initialize parses another value; _log reads it on every call to choose
     * between the JSON writer and the plain writer.
     */
    private static OutputFormat outputFormat = OutputFormat.SIMPLE;
    /**
     * When true, getFormattedUser returns an empty string for every user, and the flag is also
     * handed to the JSON builder.
     */
    private static boolean excludeUserInfo = false;

    //set for class.include
    private static String[] _loggingIncludes = null;
    
    //set for class.exclude
    private static String[] _loggingExcludes = null;

    //set for debug user IDs
    private static String[] _userIds = null;

    //set for debug remote addresses
    private static String[] _remoteAddresses = null;

    // by default, enable timestamps, disable them for WAS and enabled for Liberty
    public static boolean enableTimestamps = true; 

    /**
     * enable/disable HTTP parameter validation of the logging API
     */
    public static boolean validateHttp = true;

    /**
     * Attribute names that LoggingContext reads from requests and sessions. PARM_USERID and
     * TENANT_ID are looked up on the request first and then on the session. SESSION_USERID and
     * SESSION_REMOTE_ADDR are read only from a session.
     */
    public static final String SESSION_REMOTE_ADDR = "session_remote_addr";
    public static final String PARM_USERID = "userid";
    public static final String PARM_REPOSITORY_ID = "repositoryId";
    public static final String SESSION_USERID = "session_userid";
    public static final String SESSION_EXCEPTION_CACHE = "session_exception_cache";
    public static final String TENANT_ID = "tenantId";
    
    public static final String REQUEST_NUMBER = "request_number";
    
    public static final String TRACE_ID = "trace_id";

    /**
     * The same key names the request attribute and the session attribute that hold a detached copy
     * of the context.
     */
    private static final String LOGGING_CONTEXT_KEY = "com.ibm.ecm.serviceability.LoggingContext";

    /**
     * Built with the private no-arg constructor, so its maps stay null. instance() hands it out
     * when the thread has no bound context, which makes metadata puts and cacheException no-ops
     * and makes getMetadata return null.
     */
    private static final LoggingContext NULL_CONTEXT = new LoggingContext();

    /**
     * The format comes from the system property when it is set, otherwise simple; user info stays
     * included.
     */
    public static synchronized void initialize(ServletContext servletContext) {
    	initialize(servletContext, System.getProperty(OUTPUT_FORMAT, "simple")); //$NON-NLS-1$
    }
    
    public static synchronized void initialize(ServletContext servletContext, String outputFormatValue) {
    	initialize(servletContext, outputFormatValue, false);
    }
    
    /**
     * Timestamps are turned off only when the upper-cased server info contains the first marker
     * string checked and not the second; any other server string keeps them on. The synchronized
     * overloads serialize concurrent initializations on the class.
     */
    public static synchronized void initialize(ServletContext servletContext, String outputFormatValue, boolean excludeUserInfoConfig) {
        String serverInfo = servletContext.getServerInfo().toUpperCase();
        System.out.println("server info: " + serverInfo); //$NON-NLS-1$
        // if WAS then disable timestamps, otherwise enable
        enableTimestamps = !serverInfo.contains("WEBSPHERE") || serverInfo.contains("LIBERTY"); //$NON-NLS-1$ //$NON-NLS-2$

        // A null or empty value keeps the previous format. Otherwise the value is upper-cased, so
        // "json" selects JSON, and a name that matches no enum constant falls back to SIMPLE.
        if (outputFormatValue != null && !outputFormatValue.isEmpty()) {
        	try {
        	    	outputFormat = OutputFormat.valueOf(outputFormatValue.toUpperCase());
        		System.out.println("log output format: " + outputFormat);
        	} catch (Exception e) {
        		outputFormat = OutputFormat.SIMPLE;
        		System.out.println("failed to parse output format; use simple format");
        	}
        }
        // Applied last and unconditionally, so each call resets the flag even when the format
        // argument was empty.
        excludeUserInfo = excludeUserInfoConfig;

    }
    
    public static OutputFormat getOutputFormat() {
    	return outputFormat;
    }
    
    /**
     *  Set LoggingContext in the request and in session
     * @param request
     */
    public static void setLoggingContext(ServletRequest request) {
    	// Building the context from the request binds it to the current thread as a side effect.
    	// The request gets a detached copy, and the session, if there is one, receives that same
    	// copy object, so request and session share one instance. Unlike getLoggingContext, which
    	// only fills a missing attribute, this replaces both attributes on every call.
    	if (request != null) {
    		request.setAttribute(LOGGING_CONTEXT_KEY, new LoggingContext(request).copy());
    		HttpSession session = getSession(request);
    		if (session != null) {
    			session.setAttribute(LOGGING_CONTEXT_KEY, request.getAttribute(LOGGING_CONTEXT_KEY));
    		}
    	}
	}
	
	public static void setLoggingContext(LoggingContext loggingContext) {
		// The thread receives a new instance with its own metadata and exception maps, so later
		// puts through the Logger do not reach the passed object, though the exception lists
		// inside stay shared. The source's maps must be non-null, as they are in contexts built
		// from a request, a session or copy(), because the concurrent map copy constructor rejects
		// null.
		if (loggingContext != null) {
			new LoggingContext(loggingContext); // sets loggingContext to thread-specific storage
		}
	}
    
	@SuppressSecurityTrace
    public static LoggingContext getLoggingContext(ServletRequest request) {
        return getLoggingContext(request, null);
    }
	
	public static LoggingContext getLoggingContext(HttpSession session) {
		return getLoggingContext(null, session);
	}

	/**
	 * The servlet context plays no part; the result is the same as from getLoggingContext().
	 */
	@Deprecated
    public static LoggingContext getLoggingContext(ServletContext servletContext) {
		return getLoggingContext(null, null);
	}

    /**
     * Returns a copy of this thread's context, or a fresh empty context when none is bound; this
     * call binds nothing.
     */
    public static LoggingContext getLoggingContext() {
        return getLoggingContext(null, null);
    }
	
    /**
     * Returns a copy, so metadata changes made on the result do not affect the thread-bound
     * context that the log methods use.
     */
    public static LoggingContext getLoggingContext(ServletRequest request, HttpSession session) {
    	return getLoggingContext(request, session, true);
	}
	
	/**
	 * For internal use only. Future impls may change so don't use elsewhere.
	 * @param request
	 * @param session
	 * @param copy if true, LoggingContext instance is cloned; otherwise, original instance is returned.
	 * @return
	 */
	private static LoggingContext getLoggingContext(ServletRequest request, HttpSession session, boolean copy) {
        // Only the request is consulted, or the session when no request is given, and only to fill
        // a missing attribute: constructing the context binds it to this thread, and the attribute
        // receives a copy. When the attribute is already present the thread binding is left alone,
        // so the result reflects whatever this thread last bound.
        if (request != null) {
            if (request.getAttribute(LOGGING_CONTEXT_KEY) == null) {
                request.setAttribute(LOGGING_CONTEXT_KEY, new LoggingContext(request).copy());
            }
        } else if (session != null){
            if (session.getAttribute(LOGGING_CONTEXT_KEY) == null) {
                session.setAttribute(LOGGING_CONTEXT_KEY, new LoggingContext(session).copy());
            }
        }

        // With no binding, the result is NULL_CONTEXT itself, or when copying, a fresh context
        // whose maps are empty but non-null.
        return copy ? LoggingContext.instance().copy() : LoggingContext.instance();
    }
	
    /**
     * An absent key gives an empty string; any other value gives its toString.
     */
    public static String getStringMetadata(String key) {
        Object data = getMetadata(key);
        return data == null ? "" : data.toString();
    }

    /**
     * Anything that is not a Boolean, including null, reads as false.
     */
    public static Boolean getBooleanMetadata(String key) {
        Object data = getMetadata(key);
        return data instanceof Boolean && (Boolean) data;
    }

    /**
     * A non-numeric or missing value comes back as the Integer -1, so callers cannot tell a stored
     * -1 from absence.
     */
    public static Number getNumberMetadata(String key) {
        Object data = getMetadata(key);
        return data instanceof Number ? (Number) data : -1;
    }
    
    /**
     * Every metadata helper acts on the thread-bound context. Without one, reads return null and
     * writes are dropped by NULL_CONTEXT's null map.
     */
    public static Object getMetadata(String key) {
		return LoggingContext.instance().getMetadata(key);
	}

	public static void putMetadata(String key, String value) {
		LoggingContext.instance().putMetadata(key, value);
	}

	public static void putMetadata(String key, Boolean value) {
		LoggingContext.instance().putMetadata(key, value);
	}

	public static void putMetadata(String key, Number value) {
		LoggingContext.instance().putMetadata(key, value);
	}
	
	public static void removeMetadata(String key) {
		LoggingContext.instance().removeMetadata(key);
	}
	
	public static void clearMetadata() {
		LoggingContext.instance().clearMetadata();
	}
	
	/**
	 * Clears the bound context's fields and unbinds it from the thread. Copies held in request or
	 * session attributes are separate objects and survive. On a pooled thread, the next task
	 * otherwise sees the previous user and metadata.
	 */
	public static void releaseLoggingContext() {
	    LoggingContext.instance().release();
    }
    
    public static String getAppId() {
        return applicationId;
    }

    /**
     * There is no range check. With 0, every type exceeds the level and is dropped; any value of 4
     * or above lets every type through.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    //cache for SimpleDateFormat
    private static final Map<Thread, SharedDateFormats> localData = Collections.synchronizedMap(new WeakHashMap<Thread, SharedDateFormats>());     	

    /**
     * SimpleDateFormat keeps mutable parsing state and is not thread-safe, so each thread gets its
     * own instance in localData. The weak thread keys let an entry go once its thread is
     * collected. The zone is fixed to the JVM default when the instance is created.
     */
    private static final class SharedDateFormats {
        public SimpleDateFormat logDateFormat = null;
        
        SharedDateFormats() {
            logDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS z");              //$NON-NLS-1$
            logDateFormat.setTimeZone(TimeZone.getDefault());    
        }
    };
    
    /**
     * The get followed by put is not atomic, but only the current thread ever writes its own key,
     * so two threads never race on one entry.
     */
    private static SimpleDateFormat getLogDateFormat() {
        SharedDateFormats sharedDateFormats = localData.get(Thread.currentThread());
        if (sharedDateFormats == null) {
            sharedDateFormats = new SharedDateFormats();
            localData.put(Thread.currentThread(), sharedDateFormats);
        }
        
        return sharedDateFormats.logDateFormat;
    }

    /**
     * Return current log level
     * @return int logging level (valid values are LOG_ERROR={1},LOG_WARNING={2},LOG_INFO={3},LOG_DEBUG={4},LOG_ENTRY={5},LOG_EXIT={6})
     */
    public static int getLogLevel()
    {
        return logLevel;
    }

    public static void setLogIncludes(String includes) {
        setLogIncludes(null, includes);
    }
    
    /**
     * Init debug class includes
     * 
     * @param includes comma-separated class name prefixes
     */
    public static void setLogIncludes(HttpServletRequest request, String includes)
    {
        final String methodName = "setLogIncludes";  //$NON-NLS-1$
        if (includes != null 
                && !includes.isEmpty())
        {
            // Empty pieces, as in "a,,b", are skipped, but the array keeps the split length, so
            // unfilled trailing slots stay null; the prefix filter and the list lookups skip null
            // entries. String.split also drops trailing empty pieces, so "a,b," yields two
            // entries.
            String[] result = includes.split(",");  //$NON-NLS-1$
            _loggingIncludes = new String[result.length];
            int y=0;
            for (int i=0; i<result.length; i++)
            {
                if (result[i] != null
                        && result[i].length() > 0)
                {
                    logDebug(Logger.class,methodName,request,"logging.class.includes[" + i + "]: " + result[i]);  //$NON-NLS-1$ //$NON-NLS-2$
                    _loggingIncludes[y++] = result[i];
                }
            }
        }
        else
        {
            // Null or empty input clears the list. A zero-length array makes the getter report
            // null, which means no include filtering.
            _loggingIncludes = new String[0];
        }
    }
    
    /**
     * Return array of logging includes, or null if none defined
     */
    public static String[] getLoggingIncludes()
    {
        // Callers only ever see null or a non-empty array, and _log and the filter test for
        // exactly that.
        if (_loggingIncludes == null 
                || _loggingIncludes.length == 0)
            return null;
        else
            return _loggingIncludes;
    }

    public static void setLogExcludes(String excludes) {
        setLogExcludes(null, excludes);
    }
    
    /**
     * Init debug class excludes
     * 
     * @param excludes comma-separated class name prefixes
     */
    public static void setLogExcludes(HttpServletRequest request, String excludes)
    {
        final String methodName = "setLogExcludes";  //$NON-NLS-1$
        if (excludes != null 
                && !excludes.isEmpty())
        {
            String[] result = excludes.split(",");  //$NON-NLS-1$
            // Same split rules as the includes: empty pieces are skipped and leave null slots at
            // the end.
            _loggingExcludes = new String[result.length];
            int y=0;
            for (int i=0; i<result.length; i++)
            {
                if (result[i] != null
                        && result[i].length() > 0)
                {
                    logDebug(Logger.class,methodName,request,"logging.class.excludes[" + i + "]: " + result[i]);  //$NON-NLS-1$ //$NON-NLS-2$
                    _loggingExcludes[y++] = result[i];
                }
            }
        }
        else
        {
            // An empty exclude list means no logging object is rejected by name.
            _loggingExcludes = new String[0];
        }
    }
    
    /**
     * Return array of logging excludes, or null if none defined
     */
    public static String[] getLoggingExcludes()
    {
        if (_loggingExcludes == null 
                || _loggingExcludes.length == 0)
            return null;
        else
            return _loggingExcludes;
    }
    
    /**
     * Init debug user IDs
     * 
     * @param userIds comma-separated user IDs
     */
    public static void setLogUserIds(String userIds) {
        setLogUserIds(null, userIds);
    }
    
    /**
     * Init debug user IDs
     * 
     * @param userIds comma-separated user IDs
     */
    public static void setLogUserIds(HttpServletRequest request, String userIds)
    {
        final String methodName = "setLogUserIds";  //$NON-NLS-1$
        if (userIds != null && userIds.length() > 0 )  //$NON-NLS-1$
        {
            String[] result = userIds.split(",");  //$NON-NLS-1$
            
            // Same parsing as the class lists. Any non-empty user list switches _log into
            // allow-list mode, where only matching users or remote addresses are written.
            _userIds = new String[result.length];
            int y=0;
            for (int i=0; i<result.length; i++)
            {
                if (result != null && result[i] != null 
                        && result[i].length() > 0)
                {
                    logDebug(Logger.class,methodName,request,"logging.debug.users[" + i + "]: " + result[i]);  //$NON-NLS-1$ //$NON-NLS-2$
                    _userIds[y++] = result[i];
                }
            }
        }
        else
        {
            _userIds = new String[0];
        }
    }
    
    /**
     * Return array of logging user IDs, or null if none defined
     */
    public static String[] getLoggingUserIds()
    {
        if (_userIds == null 
                || _userIds.length == 0)
            return null;
        else
            return _userIds;
    }
    
    /**
     * Init debug remote addresses
     * 
     * @param remoteAddresses comma-separated remote addresses
     */
    @Deprecated
    public static void setLogHostNames(HttpServletRequest request, String remoteAddresses) {
        // Old name for setRemoteAddresses; it fills the remote address list that is matched
        // against the address in the context.
        setRemoteAddresses(request, remoteAddresses);
    }
    
    /**
     * Init debug remoteAddresses
     * 
     * @param remoteAddresses comma-separated remote addresses
     */
    public static void setRemoteAddresses(String remoteAddresses) {
        setRemoteAddresses(null, remoteAddresses);
    }
    
    /**
     * Init debug remoteAddresses
     * 
     * @param remoteAddresses comma-separated remote addresses
     */
    public static void setRemoteAddresses(HttpServletRequest request, String remoteAddresses)
    {	
        final String methodName = "setRemoteAddresses";  //$NON-NLS-1$ 
        if (remoteAddresses != null && remoteAddresses.length() > 0)  //$NON-NLS-1$
        {
            String[] result = remoteAddresses.split(",");  //$NON-NLS-1$
            
            // Entries are compared case-insensitively and exactly against the context's remote
            // address. That address is the request's getRemoteAddr value or the address stored in
            // the session.
            _remoteAddresses = new String[result.length];
            int y=0;
            for (int i=0; i<result.length; i++)
            {
                if (result[i] != null
                		&& result[i].length() > 0)
                {
                    logDebug(Logger.class,methodName,request,"logging.debug.remoteAddresses[" + i + "]: " + result[i]);  //$NON-NLS-1$ //$NON-NLS-2$
                    _remoteAddresses[y++] = result[i];
                }
            }
        }
        else
        {
            _remoteAddresses = new String[0];
        }
    }
    
    /**
     * Return array of debug remote addresses, or null if none defined
     */    
    @Deprecated
    public static String[] getLoggingHostNames()
    {
        return getRemoteAddresses();
    }
    
    /**
     * Return array of debug remoteAddresses, or null if none defined
     */
    public static String[] getRemoteAddresses()
    {
        if (_remoteAddresses == null 
                || _remoteAddresses.length == 0)
            return null;
        else
            return _remoteAddresses;
    }
    
  /****************************
   * Log entry
   * @wpic Entry
   ****************************/
    /**
     * Log entry
     * 
     * @param  loggingObject Class or object that calls the log
     * @param  methodName Of the excution
     ****************************/
    public static void logEntry(Object loggingObject,String methodName)
    {
        // Entry and exit use types 5 and 6. They are written whenever the level is LOG_DEBUG or
        // higher, because _log only suppresses while the level is below debug.
        _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,"",null,null,null,null,true);
    }
    public static void logEntry(Object loggingObject,String methodName,String message)
    {
        _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,message,null,null,null,null,true);
    }
    
    /**
     * The returned Date is the moment the entry was written, or null when it was filtered out.
     * Passing it to a logExit or logPerf overload that takes a date gives an elapsed time, which
     * reads as zero when the entry was suppressed.
     */
    public static Date logEntry(Object loggingObject,String methodName,ServletRequest request)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,"",request,null,null,null,true);
    }
    public static Date logEntry(Object loggingObject,String methodName,ServletRequest request,String message)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,message,request,null,null,null,true);
    }
    public static Date logEntry(Object loggingObject,String methodName,ServletRequest request,String pattern,Object... messages)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),request,null,null,null,true);
    }

    public static Date logEntry(Object loggingObject,String methodName,LoggingContext loggingContext)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,"",loggingContext,null,true);
    }
    public static Date logEntry(Object loggingObject,String methodName,LoggingContext loggingContext,String message)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,message,loggingContext,null,true);
    }
    public static Date logEntry(Object loggingObject,String methodName,LoggingContext loggingContext,String pattern,Object... messages)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),loggingContext,null,true);
    }
    
    
    public static Date logEntry(Object loggingObject,String methodName,HttpSession session)
    {
        // Session overloads without a message log the literal text Entry.
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,"Entry",null,session,null,null,true);
    }
    public static Date logEntry(Object loggingObject,String methodName,HttpSession session, String message)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,message,null,session,null,null,true);
    }
    public static Date logEntry(Object loggingObject,String methodName,HttpSession session, String pattern,Object... messages)
    {
        return _log(getAppId(),Logger.LOG_ENTRY,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,session,null,null,true);
    }    
    
  /****************************
   * Log exit
   * @wpic Exit
   ****************************/
    public static void logExit(Object loggingObject,String methodName)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,"",null,null,null,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,String message)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,message,null,null,null,null,true);
    }
    
    /**
     * @param loggingObject
     * @param methodName
     * @param pattern
     * @param messages
     */
    public static void logExit(Object loggingObject,String methodName,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,null,null,null,true);
    }
        
    /**
     * Delegates with a null request, so the context comes from the thread binding.
     */
    public static void logExit(Object loggingObject,String methodName,Date date)
    {
        logExit(loggingObject, methodName, (ServletRequest)null, date);
    }
    public static void logExit(Object loggingObject,String methodName,Date date, String message)
    {
        logExit(loggingObject, methodName, (ServletRequest)null, date, message);
    }
    
    public static void logExit(Object loggingObject,String methodName,ServletRequest request)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,"",request,null,null,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,ServletRequest request, String message)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,message,request,null,null,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,ServletRequest request, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),request,null,null,null,true);
    }
    
    public static void logExit(Object loggingObject,String methodName,LoggingContext loggingContext)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,"",loggingContext,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,LoggingContext loggingContext, String message)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,message,loggingContext,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,LoggingContext loggingContext, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),loggingContext,null,true);
    }
    
    /**
     * Elapsed time is now minus the start date, formatted by formatElapsed. A null date skips the
     * subtraction and logs (elapsed time: 0:0.000). A start 61005 ms ago gives (elapsed time:
     * 1:1.005).
     */
    public static void logExit(Object loggingObject,String methodName,ServletRequest request,Date date)
    {
        String elapsedInfo = "0"; //$NON-NLS-1$
        long elapsedTime = 0;
        if (date != null)
        {
            elapsedTime = System.currentTimeMillis() - date.getTime();
        }
        elapsedInfo = formatElapsed(elapsedTime);        
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,elapsedInfo,request,null,null,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,ServletRequest request, Date date, String message)
    {
        String elapsedInfo = "0"; //$NON-NLS-1$
        long elapsedTime = 0;
        if (date != null)
        {
            elapsedTime = System.currentTimeMillis() - date.getTime();
        }
        elapsedInfo = formatElapsed(elapsedTime);
        // The caller's message follows the elapsed text after a " - " separator.
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,elapsedInfo + " - " + message,request,null,null,null,true); //$NON-NLS-1$
    }
    
    
    public static void logExit(Object loggingObject,String methodName,HttpSession session)
    {
        // Session overloads without a message log the literal text Exit.
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,"Exit",null,session,null,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,HttpSession session, String message)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,message,null,session,null,null,true);
    }
    public static void logExit(Object loggingObject,String methodName,HttpSession session, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_EXIT,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,session,null,null,true);
    }    
    
    
    /****************************
     * Log errors
     * @wpic Errors
    ****************************/
    public static void logError(Object loggingObject,String methodName,String message)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,message,null,null,null,null,true);
    }
    public static void logError(Object loggingObject,String methodName,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,null,null,null,true);
    }
    
    /**
     * No text is passed, so the line ends after the method name and the stack trace follows on new
     * lines. Overloads without a request, session or context do not put the throwable into any
     * exception cache.
     */
    public static void logError(Object loggingObject,String methodName,Throwable exception)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,null,null,null,null,exception,true);
    }
    public static void logError(Object loggingObject,String methodName,String text,Throwable exception)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,null,null,null,exception,true);
    }
    public static void logError(Object loggingObject,String methodName,String text,LoggingContext loggingContext,Throwable exception)
    {
        // The throwable goes into the given context's cache before the level check, so it is
        // cached even when the line itself is suppressed.
        addExceptionToCache(loggingContext, null, null, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,loggingContext,exception,true);
    }
    public static void logError(Object loggingObject,String methodName,Throwable exception, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,null,null,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,ServletRequest request,String text)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,request,null,null,null,true);
    }
    public static void logError(Object loggingObject,String methodName,LoggingContext loggingContext,String text)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,loggingContext,null,true);
    }
    public static void logError(Object loggingObject,String methodName,HttpSession session,String text)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,null,session,null,null,true);
    }
    public static void logError(Object loggingObject,String methodName,ServletRequest request,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),request,null,null,null,true);
    }
    public static void logError(Object loggingObject,String methodName,LoggingContext loggingContext,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),loggingContext,null,true);
    }
    public static void logError(Object loggingObject,String methodName,HttpSession session, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,session,null,null,true);
    }
    
    public static void logError(Object loggingObject,String methodName,ServletRequest request,Throwable exception)
    {
        // With no context given, the exception is stored in the request's session map under the
        // current thread id; a request without a session stores nothing.
        addExceptionToCache(null, request, null, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,null,request,null,null,exception,true);
        
    }
    
    public static void logError(Object loggingObject,String methodName,HttpSession session, Throwable exception)
    {
        addExceptionToCache(null, null, session, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,null,null,session,null,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,LoggingContext loggingContext, Throwable exception)
    {
        addExceptionToCache(loggingContext, null, null, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,null,loggingContext,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,HttpSession session,String text,Throwable exception)
    {
        addExceptionToCache(null, null, session, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,null,session,null,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,ServletRequest request, String text, Throwable exception)
    {
        addExceptionToCache(null, request, null, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,request,null,null,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,LoggingContext loggingContext, String text, Throwable exception)
    {
        addExceptionToCache(loggingContext, null, null, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,text,loggingContext,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,HttpSession session,Throwable exception, String pattern,Object... messages)
    {
		addExceptionToCache(null, null, session, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,session,null,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,ServletRequest request, Throwable exception, String pattern,Object... messages)
    {
		addExceptionToCache(null, request, null, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),request,null,null,exception,true);
    }
    
    public static void logError(Object loggingObject,String methodName,LoggingContext loggingContext, Throwable exception, String pattern,Object... messages)
    {
		addExceptionToCache(loggingContext, null, null, exception);
        _log(getAppId(),Logger.LOG_ERROR,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),loggingContext,exception,true);
    }
    
    /**
     * Put "SECURITY" metadata and log error
     */
    public static void logSecurityError(Object loggingObject, String methodName, String pattern, Object... messages) {
		// The category is set on the thread-bound context only for this one call. removeMetadata
		// afterwards drops any category that was set before rather than restoring it. Without a
		// bound context the category is never recorded.
		putMetadata(Logger.LOG_CATEGORY, Logger.LOG_CATEGORY_SECURITY);
		logError(loggingObject, methodName, pattern, messages);
		removeMetadata(Logger.LOG_CATEGORY);
	}


    /**
     * Put "SECURITY" metadata and log warning
     */
    public static void logSecurityWarning(Object loggingObject, String methodName, String pattern, Object... messages) {
    	// Same put, log and remove sequence as logSecurityError, at warning type.
    	putMetadata(Logger.LOG_CATEGORY, Logger.LOG_CATEGORY_SECURITY);
    	logWarning(loggingObject, methodName, pattern, messages);
    	removeMetadata(Logger.LOG_CATEGORY);
	}
    
    /****************************
     * Log warnings
     * @wpic Warnings
     ****************************/
    public static void logWarning(Object loggingObject,String methodName,String text)
    {
        // Warnings are dropped only when the level is LOG_ERROR or lower.
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,text,null,null,null,null,true);
    }
    public static void logWarning(Object loggingObject,String methodName,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,null,null,null,true);
    }
    
    public static void logWarning(Object loggingObject,String methodName,ServletRequest request,String text)
    {
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,text,request,null,null,null,true);
    }
    public static void logWarning(Object loggingObject,String methodName,LoggingContext loggingContext,String text)
    {
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,text,loggingContext,null,true);
    }
    public static void logWarning(Object loggingObject,String methodName,HttpSession session,String text)
    {
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,text,null,session,null,null,true);
    }
    public static void logWarning(Object loggingObject,String methodName,ServletRequest request,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),request,null,null,null,true);
    }
    public static void logWarning(Object loggingObject,String methodName,LoggingContext loggingContext,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),loggingContext,null,true);
    }
    public static void logWarning(Object loggingObject,String methodName,HttpSession session, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_WARNING,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,session,null,null,true);
    }    

    /**
     * LOG_INFO
     */
    public static void logInfo(Object loggingObject,String methodName,String text)
    {
        // Info entries need a level of 3 or more, unless allow-list mode forces them through.
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,text,null,null,null,null,true);
    }
    public static void logInfo(Object loggingObject,String methodName,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,null,null,null,true);
    }
    
    public static void logInfo(Object loggingObject,String methodName,ServletRequest request,String text)
    {
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,text,request,null,null,null,true);
    }
    public static void logInfo(Object loggingObject,String methodName,LoggingContext loggingContext,String text)
    {
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,text,loggingContext,null,true);
    }
    public static void logInfo(Object loggingObject,String methodName,HttpSession session,String text)
    {
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,text,null,session,null,null,true);
    }
    public static void logInfo(Object loggingObject,String methodName,ServletRequest request,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),request,null,null,null,true);
    }
    public static void logInfo(Object loggingObject,String methodName,LoggingContext loggingContext,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),loggingContext,null,true);
    }
    public static void logInfo(Object loggingObject,String methodName,HttpSession session, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_INFO,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,session,null,null,true);
    }    
    
    /***
     * Performance logging.
     * Same type/level as debug logging (LOG_DEBUG) 
     * 
     * @param loggingObject
     * @param methodName
     * @return
     */    
    public static Date logPerf(Object loggingObject,String methodName)
    {
        // A fresh Exception is passed as the throwable. With the debug type, __log prints neither
        // its stack trace nor the Perf label, which goes only to info entries with a throwable;
        // the JSON builder receives it as well.
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,"",null,null,null,new Exception(),true);
    }
    
    /***
     * Performance logging.
     * Same type/level as debug logging (LOG_DEBUG) 
     * 
     * @param loggingObject
     * @param methodName
     * @param text
     * @return
     */    
    public static Date logPerf(Object loggingObject,String methodName,String text)
    {
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,text,null,null,null,new Exception(),true);
    }
    
    /***
     * Performance logging.
     * Same type/level as debug logging (LOG_DEBUG) 
     * 
     * @param loggingObject
     * @param methodName
     * @param pattern
     * @param messages
     * @return
     */
    public static Date logPerf(Object loggingObject,String methodName,String pattern,Object... messages)
    {
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,new FormattedMessage(pattern, messages),null,null,null,new Exception(),true);
    }
    
    /****
     * Performance logging: calculate elapsed time from date and log it with text
     * @param loggingObject
     * @param methodName
     * @param date
     * @param text
     */
    public static Date logPerf(Object loggingObject,String methodName,Date date, String text)
    {
        // Delegates with a null context, so _log falls back to the thread-bound one.
        return logPerf(loggingObject, methodName, (LoggingContext)null, date, text);
    }    
    
    /***
     * Performance logging.
     * Same type/level as debug logging (LOG_DEBUG) 
     * 
     * @param loggingObject
     * @param methodName
     * @param request
     */    
    public static Date logPerf(Object loggingObject,String methodName,ServletRequest request)
    {
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,"",request,null,null,new Exception(),true);
    }
    
    /***
     * Performance logging.
     * Same type/level as debug logging (LOG_DEBUG) 
     * 
     * @param loggingObject
     * @param methodName
     * @param request
     * @param text
     */    
    public static Date logPerf(Object loggingObject,String methodName,ServletRequest request,String text)
    {
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,text,request,null,null,new Exception(),true);
    }
    
    /***
     * Performance logging.
     * Same type/level as debug logging (LOG_DEBUG) 
     * 
     * @param loggingObject
     * @param methodName
     * @param loggingContext
     * @param text
     */    
    public static Date logPerf(Object loggingObject,String methodName,LoggingContext loggingContext,String text)
    {
        // This overload and the context-based date overload pass no throwable, unlike the other
        // perf overloads.
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,text,loggingContext,null,true);
    }
    
    /****
     * Performance logging: calculate elapsed time from date
     * @param loggingObject
     * @param methodName
     * @param request
     * @param date
     */
    public static Date logPerf(Object loggingObject,String methodName,ServletRequest request, Date date)
    {
        String elapsedInfo = "0"; //$NON-NLS-1$
        long elapsedTime = 0;
        if (date != null)
        {
            elapsedTime = System.currentTimeMillis() - date.getTime();
        }
        
        elapsedInfo = formatElapsed(elapsedTime);            
        // Formats elapsed time the same way as logExit with a date; a null date reports zero.
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,elapsedInfo,request,null,null,new Exception(),true);
    }
    
    /****
     * Performance logging: calculate elapsed time from date and log it with text
     * @param request
     * @param date
     * @param text
     */
    public static Date logPerf(Object loggingObject,String methodName,ServletRequest request, Date date,String text)
    {
        String elapsedInfo = "0"; //$NON-NLS-1$
        long elapsedTime = 0;
        if (date != null)
        {
            elapsedTime = System.currentTimeMillis() - date.getTime();
        }

        elapsedInfo = formatElapsed(elapsedTime);
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,elapsedInfo + " - " + text,request,null,null,new Exception(),true);         //$NON-NLS-1$
    }
    
    /****
     * Performance logging: calculate elapsed time from date and log it with text
     * @param loggingContext
     * @param date
     * @param text
     */
    public static Date logPerf(Object loggingObject,String methodName,LoggingContext loggingContext, Date date,String text)
    {
        String elapsedInfo = "0"; //$NON-NLS-1$
        long elapsedTime = 0;
        if (date != null)
        {
            elapsedTime = System.currentTimeMillis() - date.getTime();
        }

        elapsedInfo = formatElapsed(elapsedTime);
        return _log(getAppId(),Logger.LOG_PERF,getLogLevel(),loggingObject,methodName,elapsedInfo + " - " + text,loggingContext,null,true);    
    }
    
    /**
     * Minutes are unbounded and seconds are not zero-padded, while milliseconds are padded to
     * three digits. For example, 75250 ms gives (elapsed time: 1:15.250) and 3600000 ms gives
     * (elapsed time: 60:0.000).
     */
    public static String formatElapsed(long millis)
    {
        StringBuffer sb = new StringBuffer();
        
        long tlSeconds = millis/1000;
        int minutes = (int)tlSeconds / 60;

        int minuteSeconds = minutes * 60;
        int leftoverSeconds = (int)tlSeconds - minuteSeconds;
        String seconds = String.valueOf(leftoverSeconds);
        
        int milliseconds = (int)millis % 1000;
        String formattedMillis = String.format("%03d",milliseconds); //$NON-NLS-1$
        
        sb.append("(elapsed time: ").append(minutes).append(":").append(seconds).append(".").append(formattedMillis).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        
        return sb.toString();
    }
    
    /******
     * Returns true if LOG_DEBUG is logged (LOG_DEBUG)
     *  
     * @return true if Logger.isDebugLogged()
     */
    public static boolean isDebugLogged()
    {
        // Compares only the global level. The debug user and remote address allow lists in _log
        // are not considered, so a true result does not guarantee that the next debug call is
        // written.
        return Logger.getLogLevel() >= Logger.LOG_DEBUG;
    }
    
    /******
     * Returns true if LOG_ENTRY is logged (LOG_ENTRY)
     *  
     * @return true if Logger.isEntryLogged()
     */    
    public static boolean isEntryLogged()
    {
        return Logger.getLogLevel() >= Logger.LOG_ENTRY;
    }
    
    /******
     * Returns true if LOG_EXIT is logged (LOG_EXIT)
     *  
     * @return true if Logger.isExitLogged()
     */
    public static boolean isExitLogged()
    {
        return Logger.getLogLevel() >= Logger.LOG_EXIT;
    }
    
    /******
     * Returns true if LOG_DEBUG is logged (LOG_DEBUG)
     *  
     * 
     * @return true if Logger.isPerfLogged() 
     */
    public static boolean isPerfLogged()
    {
        // Same test as isDebugLogged, because LOG_PERF equals LOG_DEBUG.
        return Logger.getLogLevel() >= Logger.LOG_PERF;
    }
    
    /******
    * Log debug statement
     * @wpic Debug
    ******/
    public static void logDebug(Object loggingObject,String methodName,String text)
    {
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,text,null,null,null,null,true);
    }
    
    public static void logDebug(Object loggingObject,String methodName,String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,null,null,null,true);
    }
    
    public static void logDebug(Object loggingObject,String methodName,ServletRequest request,String text)
    {
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,text,request,null,null,null,true);
    }
    @SuppressSecurityTrace
    public static void logDebug(Object loggingObject,String methodName,ServletRequest request,String pattern,Object... messages)
    {    	
        // The FormattedMessage is built on every call, but in the plain format MessageFormat only
        // runs when __log appends it, so suppressed calls skip the formatting work.
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),request,null,null,null,true);
    }    
    
    @SuppressSecurityTrace
    public static void logDebug(Object loggingObject,String methodName,LoggingContext loggingContext, String pattern,Object... messages)
    {    	
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),loggingContext,null,true);
    } 
    
    /**
     * Holds a pattern and its arguments and formats them lazily in toString.
     */
    protected static class FormattedMessage {
    	private final String pattern;
    	private final Object[] arguments;
    	
    	protected FormattedMessage(String pattern, Object... arguments) {
    		this.pattern = pattern;
    		this.arguments = arguments;
    	}
    	
    	@Override
    	public String toString() {
    		// A null arguments array, as from passing a literal null for the varargs, yields an
    		// empty string, and the pattern is dropped too.
    		if (arguments == null) {
    			return "";
    		}
    		
    		// Sessions and subjects are replaced by summary strings and null by the text null.
    		// Other arguments go to MessageFormat unchanged, so numbers get locale grouping, for
    		// example 12345 prints as 12,345 in an English locale.
    		Object[] args = Arrays.stream(arguments).map(arg -> {
    			if (arg instanceof HttpSession) {
    				return httpSessionToString((HttpSession) arg);
    			} else if (arg instanceof Subject) {
    				return subjectToString((Subject) arg);
    			} else {
    				return arg == null ? "null" : arg;
    			}
    		}).toArray();
    		
			// MessageFormat treats single quotes as escapes and rejects malformed braces. Such a
			// failure falls back to the raw pattern followed by the argument list, so "{x}" with
			// argument 5 gives "{x} - [5]".
			try {
				return MessageFormat.format(pattern, args);
			} catch (Exception e) {
				return pattern + " - " + Arrays.toString(args);
			}
    	}
    	
    	/**
    	 * Shows the session's state and timing plus its hash code, not its attributes or id.
    	 */
    	private String httpSessionToString(HttpSession session) {
    		return "[new: " + session.isNew() + ", creationTime: " + session.getCreationTime()
					+ ", lastAccessedTime: " + session.getLastAccessedTime()
					+ ", maxInactiveInterval: " + session.getMaxInactiveInterval()
					+ "] (" + session.hashCode() + ")";
    	}
    
    	/**
    	 * Principals appear by name and public credentials by toString. Private credentials appear
    	 * only as the keys of map credentials, or as the class name of any other credential.
    	 * Sample output is [ principals: [p1] publicCredentials: [] privateCredentials:
    	 * [java.lang.Object] ] (hash).
    	 */
    	private String subjectToString(Subject subject) {
    		StringBuilder builder = new StringBuilder();
    		builder.append("[");
    		
    		Set<Principal> principals = subject.getPrincipals();
    		if (principals != null) {
    			builder.append(" principals: [").append(principals.stream().map(Principal::getName).collect(Collectors.joining(","))).append("]");
    		}
    		
    		Set<Object> creds = subject.getPublicCredentials();
    		if (creds != null) {
    			builder.append(" publicCredentials: [").append(creds.stream().map(Object::toString).collect(Collectors.joining(","))).append("]");
    		}
    		
    		creds = subject.getPrivateCredentials();
    		if (creds != null) {
    			builder.append(" privateCredentials: [").append(creds.stream().map(credential -> {
    				if (credential instanceof Map) {
    					return "[" + ((Map) credential).keySet().stream().map(key -> key.toString()).collect(Collectors.joining(",")) + "]";
    				} else {
    					return credential.getClass().getName();
    				}
    			}).collect(Collectors.joining(","))).append("]");
    		}
    		
    		builder.append(" ] (").append(subject.hashCode()).append(")");
    		
    		return builder.toString();
    	}
    }
    
    public static void logDebug(Object loggingObject,String methodName,LoggingContext loggingContext, String text)
    {
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,text,loggingContext,null,true);
    }
    
    public static void logDebug(Object loggingObject,String methodName,HttpSession session,String text)
    {
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,text,null,session,null,null,true);
    }
    public static void logDebug(Object loggingObject,String methodName,HttpSession session, String pattern,Object... messages)
    {
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,new FormattedMessage(pattern, messages),null,session,null,null,true);
    } 
    @Deprecated
    public static void logDebug(Object loggingObject,String methodName,ServletContext context,String text)
    {
        _log(getAppId(),Logger.LOG_DEBUG,logLevel,loggingObject,methodName,text,null,null,context,null,true);
    }
    
    /**
     * Case-insensitive exact match, not a prefix match; a null address or an empty list gives
     * false. It serves both the user list and the address list.
     */
    private static boolean isAddressInList(String address,String[] list)
    {
        boolean found = false;
        if (address != null && list != null && list.length > 0)
        {
            for (String listName : list)
            {
                if (address.equalsIgnoreCase(listName))
                {
                    return true;
                }
            }
        }
        return found;
    }	
    
    /**
     * The empty user id that initialize stores for a missing user never matches, because every
     * list entry is non-empty.
     */
    private static boolean isDebugLoggingUser(String userid)
    {
    	return (userid != null && isAddressInList(userid,getLoggingUserIds()));
    }
        
    private static boolean isDebugLoggingRemoteAddress(String remoteAddress)
    {
        boolean is = remoteAddress != null && isAddressInList(remoteAddress,getRemoteAddresses());
        return is;
    }
    
    /**
     * Resolves the context without copying. The request or session only seeds a missing attribute
     * and binds a context to the thread, and the thread-bound instance, or NULL_CONTEXT, is what
     * gets logged.
     */
    public static Date _log(String appId, int type,int level, Object loggingObject, String methodName, Object text, ServletRequest request, HttpSession session, ServletContext context, Throwable e,boolean validate)
    {
        LoggingContext loggingContext = getLoggingContext(request, session, false);

        return _log(appId, type, level, loggingObject, methodName, text, loggingContext, e, validate);
    }
    
    /******
     * Main entry point for logging
     */
    static Date _log(String appId, int type,int level, Object loggingObject, String methodName, Object text, LoggingContext loggingContext, Throwable e,boolean validate)
    {
    	Date date = null;
        
    	validate = false; // parameter validation is always disabled
        if (validate && !validateParams(loggingObject,methodName))
        {
            return null;
        }
        
        // check to see if type and level are valid
        int _logType = type;
        int _logLevel = level;
        
        /*
        * If debug users and/or debug remote addresses are set, log only for those
        * and set level and type to Logger.LOG_DEBUG
        */
        if (loggingContext == null) {
        	// A null context, from overloads that pass none, means the thread binding. That may be
        	// NULL_CONTEXT, whose null user and address fail the allow-list test below.
        	loggingContext = LoggingContext.instance();
        }
        
        // Allow-list mode starts once any user id or remote address is configured. Entries from
        // other users and addresses are then dropped whatever their type. Matching ones pass even
        // below the configured level, because both values become debug. The label still comes from
        // the original type, since __log receives type and not _logType.
        if ((getLoggingUserIds()!=null && getLoggingUserIds().length != 0)
                || (getRemoteAddresses()!=null && getRemoteAddresses().length != 0))
        {
            if (!isDebugLoggingUser(loggingContext.userId) && !isDebugLoggingRemoteAddress(loggingContext.remoteAddress))
            {
                return null;
            }
            
            _logType = Logger.LOG_DEBUG;
            _logLevel = Logger.LOG_DEBUG;
        }

        // Suppression applies only while the level is below LOG_DEBUG. At level 3 a debug entry (4
        // > 3) is dropped and an error (1) is kept, whereas at level 4 entry (5), exit (6) and dev
        // (7) are all written.
        if (_logType>_logLevel && _logLevel<Logger.LOG_DEBUG)
            return null;

        String loggingObjectName = null;
        // A null logging object skips the include/exclude test. A non-null one whose name the
        // filter rejects ends the call with no output and a null date.
        if (loggingObject != null)
        {
            loggingObjectName = appendLoggingObjectInfo(loggingObject);
            if (loggingObjectName == null)
            {
                return null;
            }
        }
        
        // now it is Ready for logging
        
        date = new Date();

		// Any exception while building or printing the JSON entry drops through to the plain
		// writer below, so the event is still written in the simple format.
		if (outputFormat == OutputFormat.JSON) {
			try {
				__logJSON(appId, type, loggingContext, loggingObject, methodName, text, e);
				return date;
			} catch (Exception ex) {
				// fall-back to simple format if fails to write in JSON format
			}
		}
        
        // With timestamps off, null is passed, and __log omits the bracketed time, the thread id
        // and the SystemOut O prefix.
        String timestamp = enableTimestamps ? getTimestamp(date) : null;

        // A tenant t1 becomes [t1]; an empty or null tenant adds nothing.
        String tenantInfo = (loggingContext.tenantId != null && !loggingContext.tenantId.isEmpty()
        		? "[" + loggingContext.tenantId + "]" : "");
        
        
        __log(appId,type,timestamp, getFormattedUser(loggingContext), tenantInfo, loggingObject,methodName,text,e);
        
        return date;
    }
    
    /**
     * Passes a null tenant, so the line carries no tenant bracket.
     */
    protected static void __log(String appId, int _logType, String timestamp, String userInfo, Object loggingObject, String methodName,Object text, Throwable e)
    {
    	__log(appId, _logType, timestamp, userInfo, null, loggingObject, methodName, text, e);
    }
    
    protected static void __log(String appId, int _logType,String timestamp, String userInfo, String tenantInfo, Object loggingObject,String methodName,Object text,Throwable e)
    {
        // Builds a line such as [time] threadId SystemOut O CIWEB Info: [u1@host] [t1] [REQUEST
        // 12] Name.method() text, and each optional part appears only when its value is present.
        StringBuilder st = new StringBuilder();
        if (enableTimestamps && timestamp != null) {
        	st.append("[").append(timestamp).append("] ").append(getThreadId()).append(" SystemOut O ");	//$NON-NLS-1$ //$NON-NLS-2$
        }
        st.append(appId); 
                
        if (_logType == Logger.LOG_ERROR)
        {
            st.append(" Error:"); //$NON-NLS-1$
        }
        else if (_logType == Logger.LOG_WARNING)
        {
            st.append(" Warn:"); //$NON-NLS-1$
        }
        else if (_logType == Logger.LOG_INFO)
        {
            // An info entry with a throwable is labelled Perf. Perf methods use the debug type, so
            // their entries carry the Debug label instead.
            if (e != null)
            {
                st.append(" Perf:"); //$NON-NLS-1$
            }
            else
            {
                st.append(" Info:"); //$NON-NLS-1$
            }
        }
        else if (_logType == Logger.LOG_DEBUG)
        {
            st.append(" Debug:"); //$NON-NLS-1$
        }
        else if (_logType == Logger.LOG_ENTRY)
        {
            st.append(" Entry:"); //$NON-NLS-1$
        }
        else if (_logType == Logger.LOG_EXIT)
        {
            st.append(" Exit:"); //$NON-NLS-1$
        }
        else if (_logType == Logger.LOG_DEV)
        {
            st.append(" Dev:"); //$NON-NLS-1$
        }
        
        if (userInfo != null && !userInfo.isEmpty())
        {
            st.append(" ").append(userInfo); //$NON-NLS-1$
        }
        if (tenantInfo != null && !tenantInfo.isEmpty())
        {
        	st.append(" ").append(tenantInfo); //$NON-NLS-1$
        }
        // if isDebugLogged log request number
        if (Logger.isDebugLogged())
        {
            // A request number appears only when the global level is debug or above and
            // RequestNumber returns something other than -1.
            long reqNo = RequestNumber.getInstance().getRequestNumber();
            if (reqNo != -1)
            {
                st.append(" [REQUEST ").append(reqNo).append("]");
            }
        }
        st.append(" ").append(appendLoggingObjectName(loggingObject)); //$NON-NLS-1$
        st.append(".").append(methodName).append("()"); //$NON-NLS-1$ //$NON-NLS-2$
        if (text != null)
        {
            st.append(" ").append(text); //$NON-NLS-1$
        }
        // Only error entries append the stack trace, on new lines after the message; warnings and
        // perf entries with a throwable do not.
        if (_logType == Logger.LOG_ERROR && e != null)
        {
            String exceptionText = getStackTraceAsString(e);
            if (exceptionText != null && exceptionText.length() > 0)
            {
                st.append(System.getProperty("line.separator")).append(exceptionText); //$NON-NLS-1$
            }
        }
        
        System.out.println(st.toString());
        // Errors with a throwable go to both standard output and standard error, so readers of
        // either stream see them.
        if (_logType == Logger.LOG_ERROR && e != null) {
        	System.err.println(st.toString());
        }
    }
    
    /**
     * The JSON object comes from LoggerUtil together with the exclude-user flag. An IOException
     * from serialize reaches _log, which then writes the plain format. As in __log, error entries
     * with a throwable are echoed to standard error.
     */
    protected static void __logJSON(String appId, int logType, LoggingContext loggingContext, Object loggingObject, String methodName, Object text,Throwable throwable) throws IOException
    {
		JSONObject jsonLog = LoggerUtil.makeJSONLog(appId, logType, loggingContext, loggingObject, methodName, text, throwable,
				excludeUserInfo);
		String jsonText = jsonLog.serialize();
		System.out.println(jsonText);
		
		if (logType == Logger.LOG_ERROR && throwable != null) {
        	System.err.println(jsonText);
		}
    }

    private static boolean validateParams(Object loggingObject,String methodName)
    {
        if (loggingObject == null)
        {
            System.out.println();
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            System.out.println(new StringBuffer().append("Logging error: ").append("CLASS NAME NOT PROVIDED @ ").append(ste[5].toString())); //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println();
            return false;
        }
        if (methodName == null || methodName.length() == 0)
        {
            System.out.println();
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            System.out.println(new StringBuffer().append("Logging error: ").append("METHOD NAME NOT PROVIDED @ ").append(ste[5].toString())); //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println();
            return false;
        }
        return true;
    }
	
	@Deprecated
	public static String getStackTraceAsString(Throwable e) {
	    return LoggerUtil.toStackTrace(e);		
	}
    
    /**
     * Derives the display name through LoggerUtil, then runs it through the include/exclude
     * filter; a null result means the entry is suppressed.
     */
    protected static String appendLoggingObjectInfo(Object loggingObject)
    {
        if (loggingObject == null)
            return null;
        
        return appendLoggingObjectInfo(appendLoggingObjectName(loggingObject));
    }
	
	@Deprecated
	protected static String appendLoggingObjectName(Object loggingObject) {
		return LoggerUtil.getLoggingObjectName(loggingObject);
    }
      
    /******
    * Return loggingObjectName if it passes the include/exclude filters; otherwise null
    ******/
    protected static String appendLoggingObjectInfo(String loggingObjectName)
    {        
        boolean includeMatchFound = false;
    
        // With no include list, every name counts as included, and only the excludes can reject
        // it.
        String[] includes = getLoggingIncludes();
        if (includes != null 
                && includes.length > 0)
        {
            for (int i=0;i<includes.length;i++)
            {
                // A trailing asterisk is stripped and the rest is used as a plain prefix. So
                // pkg.sub* and pkg.sub behave the same, and both match pkg.subtask.Job as well as
                // pkg.sub.Job.
                String include = ((includes[i] != null && includes[i].endsWith("*"))?includes[i].substring(0,includes[i].length()-1):includes[i]);
                if (include != null
                        && loggingObjectName != null
                        && loggingObjectName.startsWith(include))
                {
                    includeMatchFound = true;
                    break;
                }
            }
        }
        else
            includeMatchFound = true;
        
        boolean excludeMatchFound = false;
        
        String[] excludes = getLoggingExcludes();
        if (excludes != null 
                && excludes.length > 0)
        {            
            for (int i=0;i<excludes.length;i++)
            {
                String exclude = ((excludes[i] != null && excludes[i].endsWith("*"))?excludes[i].substring(0,excludes[i].length()-1):excludes[i]);
                if (exclude != null
                        && loggingObjectName != null
                        && loggingObjectName.startsWith(exclude))
                {
                    excludeMatchFound = true;
                    break;
                }
            }
        }
        
        // Exclusion wins: a name that matches both an include and an exclude is dropped.
        if (includeMatchFound==true 
                && excludeMatchFound==false)
        {
            return loggingObjectName;
        }
        else
            return null;         
    }
    
    /**
     * Returns formatted timestamp for the given date
     */
    protected static String getTimestamp(Date date)
    {
   	 	// Uses this thread's formatter. The output has month, day and two-digit year, 24-hour time
   	 	// with milliseconds, and the zone abbreviation.
   	 	return getLogDateFormat().format(date).toString();
    }
    
    /***
     * Returns current thread id
     */
	@Deprecated
    public static String getThreadId()
    {
        return LoggerUtil.getCurrentThreadId();
    }
	
	/**
	 * Reads the context fields directly. Contexts filled by initialize hold empty strings rather
	 * than null, while NULL_CONTEXT holds nulls.
	 */
	private static String getFormattedUser(LoggingContext loggingContext) {
		return getFormattedUser(loggingContext.userId, loggingContext.remoteAddress);
	}
    
    /*****
     * Output UserID, ClientIP
     * <userid>
     * <userid>@<ip>
     * @return
     */
    public static String getFormattedUser(String userId, String remoteAddress)
    {
        // User u1 with address h gives [u1@h], u1 alone gives [u1], and address h alone gives
        // [@h]. Two empty values, or the excludeUserInfo flag, give an empty string.
        if (!excludeUserInfo && ((userId != null && !userId.isEmpty()) || (remoteAddress != null && !remoteAddress.isEmpty())))
        {
            StringBuffer st = new StringBuffer();
            st.append("["); //$NON-NLS-1$
            st.append(userId != null ? userId : "");
            st.append(remoteAddress != null && !remoteAddress.isEmpty() ? "@" : ""); //$NON-NLS-1$
            st.append(remoteAddress != null ?  remoteAddress: "");
            st.append("]"); //$NON-NLS-1$
            return st.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * Always returns a bracket, even with every value null. ("u1", "h", "t1") gives [u1(t1) @ h],
     * and ("u1", null, null) gives [u1 @ ]. An empty tenant still adds "()", because only null is
     * tested.
     */
    public static String getFormattedUser(String userId, String clientHostName, String tenantId) {
        StringBuffer st = new StringBuffer();
        st.append("[");
        st.append(userId != null ? userId : "");
        st.append(tenantId != null ? "(" + tenantId + ")" : "");
        st.append(" @ ");
        st.append(clientHostName != null ? clientHostName : "");
        st.append("]");

        return st.toString();
    }
    
    /**
     * 
     * @param request
     * @return The session associated with the request. Always null if it is not an instance of HttpServletRequest.
     */
    private static HttpSession getSession(ServletRequest request) {
    	// getSession(false) never creates a session. A null request or a non-HTTP request makes
    	// the call or the cast fail, and the catch maps that to null.
    	HttpSession session = null;
    	try {
    		session = ((HttpServletRequest)request).getSession(false);
    	} catch (Exception e) {
    	}
        
        return session;
    }
    
    @SuppressSecurityTrace
    @SuppressWarnings("unchecked")
    private static void addExceptionToCache(LoggingContext loggingContext, ServletRequest request, HttpSession session,
			Throwable exception) {
		// A given context takes precedence, and the request and session are then ignored; a null
		// exception stores nothing.
		if (exception != null && loggingContext != null) {
			loggingContext.cacheException(exception);
		} else if (exception != null) {
			if (session == null && request != null && request instanceof HttpServletRequest) {
				session = getSession(request);
			}
	        if (session != null)
	        {
	            ConcurrentMap<String, LinkedList<Throwable>> exceptionCache = null;

	            if (session.getAttribute(Logger.SESSION_EXCEPTION_CACHE) != null)
	            {
	                exceptionCache = (ConcurrentMap<String, LinkedList<Throwable>>)session.getAttribute(Logger.SESSION_EXCEPTION_CACHE);
	            }
	            
	            if (exceptionCache == null)
	            {
	                exceptionCache = new ConcurrentHashMap<String, LinkedList<Throwable>>();
	            }
	            
	            // The map is written back to the session on every call. A new map becomes
	            // reachable this way, and an existing map is rebound as the same object.
	            session.setAttribute(Logger.SESSION_EXCEPTION_CACHE, exceptionCache);
	            
	            // The key is the current thread id, so errors from different threads in one
	            // session stay in separate lists. The list is appended to and put back, so a
	            // second error on the same thread gives a two-element list.
	            LinkedList<Throwable> exceptions = exceptionCache.get(getThreadId());
	            
	            if (exceptions == null)
	            {
	                exceptions = new LinkedList<Throwable>();
	            }
	            exceptions.add(exception);
	            
	            exceptionCache.put(getThreadId(), exceptions);
	        }
		}
    }
    
    public enum OutputFormat {SIMPLE, JSON}
        
	/**
	 * Package-visible key, with the SECURITY value below, that logSecurityError and
	 * logSecurityWarning set as metadata for the length of one call.
	 */
	static final String LOG_CATEGORY = "category";
	
	static final String LOG_CATEGORY_SECURITY = "SECURITY";
    
    /**
     * Per-request snapshot of who is being logged: user id, remote address, tenant, a thread-keyed
     * exception cache and free-form metadata. Instances are bound to threads through the static
     * ThreadLocal, and copies are stored as request and session attributes. It is Serializable,
     * and the maps it holds are serialized with it together with the throwables and metadata
     * values inside them.
     */
    public static class LoggingContext implements Serializable
    {
		private static final long serialVersionUID = -5730971076171375731L;

		/**
		 * At most one bound context per thread. The request, session and copy constructors set it,
		 * and release clears it.
		 */
		private static final ThreadLocal<LoggingContext> instance = new ThreadLocal<LoggingContext>();

        protected String userId = null;

        protected String remoteAddress = null;
        
        protected String tenantId = null;

        private Map<String, LinkedList<Throwable>> exceptionCache = null;

        private Map<String, Object> metadata = null;

        private static LoggingContext instance() {
			LoggingContext context = instance.get();
			return context == null ? NULL_CONTEXT : context;
		}

		/**
		 * The fields are nulled before unbinding, so any other reference to this same object, such
		 * as an uncopied instance a caller still holds, sees an empty context afterwards.
		 */
		private void release() {
			this.userId = null;
			this.remoteAddress = null;
			this.tenantId = null;
			this.exceptionCache = null;
			this.metadata = null;
			instance.remove();
		}
        
        /**
         * Leaves every field null and binds nothing; NULL_CONTEXT and copy() use it.
         */
        private LoggingContext() {
        }

        private LoggingContext(LoggingContext loggingContext) {
    		this.userId = loggingContext.userId;
    		this.remoteAddress = loggingContext.remoteAddress;
    		this.tenantId = loggingContext.tenantId;
    		this.exceptionCache = new ConcurrentHashMap<> (loggingContext.exceptionCache);
    		this.metadata = new ConcurrentHashMap<> (loggingContext.metadata);
    		instance.set(this);
        }

        /**
         * Both constructors bind the new object to the current thread through initialize.
         */
        private LoggingContext(ServletRequest request) {
            initialize(request, null);
        }

        private LoggingContext(HttpSession session) {
            initialize(null, session);
        }
        
        @SuppressWarnings("unchecked")
        private void initialize(ServletRequest request, HttpSession session) {
            // Lookups run in the order user, address, tenant, cache. Null results become empty
            // strings or a new map, so the getters and the line format see non-null values.
            // Metadata always starts empty and is never read from the request or session.
            userId = getUserId(request, session);
            remoteAddress = getRemoteAddress(request, session);
            tenantId = getTenantId(request, session);
            exceptionCache = getExceptionCache(request, session);

            if (userId == null) {
                userId = "";
            }
            if (remoteAddress == null) {
                remoteAddress = "";
            }
            if (tenantId == null) {
                tenantId = "";
            }
            if (exceptionCache == null) {
                exceptionCache = new ConcurrentHashMap<String, LinkedList<Throwable>>();
            }
            
            metadata = new ConcurrentHashMap<String, Object>();

            // Binding replaces any context previously bound to this thread.
            instance.set(this);
        }
        
        /**
         * The maps are new, but their entries are shared. The exception lists are the same
         * LinkedList objects, so appending to an existing list through either context is seen by
         * both, while adding or removing keys is not. The copy is not bound to the thread.
         */
        private LoggingContext copy() {
            LoggingContext copy = new LoggingContext();
			copy.userId = this.userId;
			copy.remoteAddress = this.remoteAddress;
			copy.tenantId = this.tenantId;
			copy.exceptionCache = this.exceptionCache == null ? new ConcurrentHashMap<String, LinkedList<Throwable>>() : new ConcurrentHashMap<> (this.exceptionCache);
			copy.metadata = this.metadata == null ? new ConcurrentHashMap<String, Object>() : new ConcurrentHashMap<> (this.metadata);
            return copy;
        }
        
        private String getUserId(ServletRequest request,HttpSession session)
        {
            String userid = null;
            
            try
            {
            	// The request attribute comes first. When it is empty, the request's session is
            	// tried, and then the explicitly passed session.
            	userid = (request!=null?(String)request.getAttribute(Logger.PARM_USERID):null);
                
                if (userid == null
                        || userid.length() == 0)
                {
                	HttpSession _session = null;
                    if (request != null)
                    {
                    	_session = getSession(request);
                        if (_session != null)
                        {
                            userid = getUserId(_session);
                        }
                        else
                        {
                            userid = null;
                        }
                    }
                    // The explicit session is consulted only when the request gave nothing,
                    // including when no request was passed.
                    if ((userid == null
                            || userid.length()==0) && session != null)
                    {
                    	_session = session;
                        userid = getUserId(_session);
                    }
                }
            }
            catch(Exception e)
            {
                // A non-String attribute fails the cast and, like any other exception here, yields
                // null, which initialize turns into an empty user.
                userid = null;
            }
            return userid;
        }
        
        /*****
         * Return session user from session
         */
        private String getUserId(HttpSession session)
        {
            String userid = null;
            
            // getAttribute on an invalidated session throws IllegalStateException; that exception
            // and an empty value both give null.
            if (session != null)
            {   
                try
                {
                    userid = (String)session.getAttribute(Logger.SESSION_USERID);
                }
                catch(IllegalStateException e)
                {
                    userid = null;
                }
                if (userid == null
                        || userid.length()==0)
                    userid = null;
            }
            return userid;
        }
        
        /****
         * Return remoteAddr
         * @param request
         * @return remoteAddr if set; null if not set
         */
        private String getRemoteAddress(ServletRequest request,HttpSession session)
        {
            String remoteAddr = null;
            
            // The request's own remote address wins, and the session attribute is a fallback. The
            // explicit session is read only when no request is given at all.
            try
            {
                //get the IP address
                remoteAddr = (request!=null?request.getRemoteAddr():null);
                
                if (remoteAddr == null
                        || remoteAddr.length()==0)
                {
                    HttpSession _session = null;
	                if (request != null) {
		                _session = getSession(request);
		                if (_session != null) {
		                    remoteAddr = (String) _session.getAttribute(Logger.SESSION_REMOTE_ADDR);
		                }
	                } else if (session != null) {
	                	_session = session;
	                    remoteAddr = (String) _session.getAttribute(Logger.SESSION_REMOTE_ADDR);
	                }
                }
            }
            catch(Exception e)
            {
                remoteAddr = null;
            }
            return remoteAddr;
        }

        private String getTenantId(ServletRequest request, HttpSession session) {
            String tenantId;
            // The request attribute comes first, then the explicit session or, if there is none,
            // the request's session. A null request with no session yields empty. A failure such
            // as a non-String attribute also yields an empty tenant.
            try {
            	tenantId = (request != null ? (String)request.getAttribute(Logger.TENANT_ID) : null);
                
                if (tenantId == null || tenantId.isEmpty()) {
                    session = session != null ? session : getSession(request);
                    tenantId = session == null ? null : (String) session.getAttribute(Logger.TENANT_ID);
                }
            } catch (Exception e) {
                tenantId = "";
            }

             return tenantId == null ? "" : tenantId;
        }

        @SuppressWarnings("unchecked")
        private ConcurrentMap<String, LinkedList<Throwable>> getExceptionCache(ServletRequest request, HttpSession session) {
            // The returned map is the session's own object, created and stored there when missing,
            // so a context built from a session shares its cache with addExceptionToCache until
            // copy() detaches it. Without a session the result is null, and initialize supplies a
            // private empty map.
            ConcurrentHashMap<String, LinkedList<Throwable>> _exceptionCache = null;
            
            HttpSession _session = session;
            if (session == null && request != null && request instanceof HttpServletRequest) {
				_session = getSession(request);
            }
            
            if (_session != null) {
                if (_session.getAttribute(Logger.SESSION_EXCEPTION_CACHE) != null) {
                    _exceptionCache = (ConcurrentHashMap<String, LinkedList<Throwable>>) _session.getAttribute(Logger.SESSION_EXCEPTION_CACHE);
                } else {
                    _exceptionCache = new ConcurrentHashMap<String, LinkedList<Throwable>>();
                    _session.setAttribute(Logger.SESSION_EXCEPTION_CACHE, _exceptionCache);
                }
            }
                
            return _exceptionCache;
        }
        
        /**
         * Fields can be null in NULL_CONTEXT and its copies, so the getters substitute an empty
         * string.
         */
        public String getUserId()
        {
            return (userId != null?userId:""); //$NON-NLS-1$
        }
        
        @Deprecated
        public String getRemoteHost()
        {
            return getRemoteAddress();
        }
        
        public String getRemoteAddress()
        {
            return remoteAddress != null ? remoteAddress : "";
        }

		public String getTenantId() {
			return tenantId == null ? "" : tenantId;
        }
        
        /**
         * Returns the live map, not a copy; it is null for NULL_CONTEXT.
         */
        public Map<String, LinkedList<Throwable>> getExceptionCache()
        {
            return exceptionCache;
		}
		
		/**
		 * A read-only view over the live map, so later puts show through it; an empty map when
		 * metadata is null.
		 */
		public Map<String, Object> getMetadataMap() {
			return Collections.unmodifiableMap(this.metadata == null ? new HashMap<String, Object>() : metadata);
        }

        public Object getMetadata(String key) {
			return metadata == null ? null : metadata.get(key);
		}
        
        /**
         * Keyed the same way as the session cache in addExceptionToCache, with one list per thread
         * id that is appended to and put back. A context without a cache, such as NULL_CONTEXT,
         * drops the exception.
         */
        public void cacheException(Throwable exception) {
			if (exceptionCache != null) {
				LinkedList<Throwable> exceptions = exceptionCache.get(getThreadId());
				if (exceptions == null) {
					exceptions = new LinkedList<Throwable> ();
				}
				exceptions.add(exception);
				exceptionCache.put(getThreadId(), exceptions);
			}
		}

		public void putMetadata(String key, String value) {
			putObjectMetadata(key, value);
		}

		public void putMetadata(String key, Boolean value) {
			putObjectMetadata(key, value);
		}

		public void putMetadata(String key, Number value) {
			putObjectMetadata(key, value);
		}
        
        /**
         * ConcurrentHashMap rejects null keys and values, so a null key or value throws
         * NullPointerException here, except on a context whose map is null.
         */
        private void putObjectMetadata(String key, Object value) {
			if (metadata != null) {
				metadata.put(key, value);
			}
		}
		
		public void removeMetadata(String key) {
			if (metadata != null) {
				metadata.remove(key);
			}
		}
		
		/**
		 * Removes every key, including a security category that a logSecurity call is about to
		 * remove.
		 */
		public void clearMetadata() {
			if (metadata != null) {
				metadata.clear();
			}
		}
    }
}
