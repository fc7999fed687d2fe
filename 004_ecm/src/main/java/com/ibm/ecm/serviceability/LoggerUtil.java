package com.ibm.ecm.serviceability;

import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;

public class LoggerUtil {
	static final String LOG_META = "meta";
    static final String LOG_TIMESTAMP = "timestamp";
    static final String LOG_LEVEL = "level";
    static final String LOG_LEVEL_ERROR = "ERROR";
    static final String LOG_LEVEL_WARN = "WARN";
    static final String LOG_LEVEL_INFO = "INFO";
    static final String LOG_LEVEL_DEBUG = "DEBUG";
    static final String LOG_LEVEL_TRACE = "TRACE";
    static final String LOG_TRACE_ENTER = "Enter";
    static final String LOG_TRACE_EXIT = "Exit";
    static final String LOG_MESSAGE = "message";
    static final String LOG_TRACE_TYPE = "trace_type";
    static final String LOG_LOGGING_OBJECT = "logging_object";
    static final String LOG_METHOD_NAME = "logging_method";
    static final String LOG_APP_ID = "app_id";
    static final String LOG_THREAD_ID = "thread_id";
    static final String LOG_USER_ID = "user_id";
    static final String LOG_TENANT_ID = "tenant_id";
    static final String LOG_REMOTE_ADDRESS = "remote_address";
    static final String LOG_STACK_TRACE = "stack_trace";
    
    private LoggerUtil() {
    	
    }
    
    static JSONObject makeJSONLog(String appId, int logLevel, Logger.LoggingContext loggingContext, Object loggingObject, String methodName, Object msg, Throwable exception) {
        return makeJSONLog(appId, logLevel, loggingContext, loggingObject, methodName, msg, exception, false);
    }    
    
    /**
     * Formats a log entry in json format. Does not log user information if exclude param is true
     * 
     * @param appId the application id
     * @param logType effective log level
     * @param loggingContext the logging context
     * @param loggingObject the object for which logging is done
     * @param methodName the logging method
     * @param text the message
     * @param throwable the exception
     * @param excludeUserInfo whether to exclude user information from the log.
     */
    static JSONObject makeJSONLog(String appId, int logType, Logger.LoggingContext loggingContext, Object loggingObject,
    		String methodName, Object text, Throwable throwable, boolean excludeUserInfo) {
    	JSONObject log = new JSONObject();		
		JSONObject meta = new JSONObject();
				
		// loggingContext must be non-null. Its metadata is copied first, so the fixed fields put
		// below overwrite any entries with the same key.
		meta.putAll(loggingContext.getMetadataMap());
				
		log.put(LOG_META, meta);				
		log.put(LOG_TIMESTAMP, Instant.now().toString());	
		log.put(LOG_LEVEL, toNormalizedLogLevel(logType));
				
		String message = "";
		// 5 = trace enter, 6 = trace exit
		if (logType == 5) {
			// Levels 5 and 6 mark trace entry and exit. The message is prefixed with Enter or
			// Exit.
			meta.put(LOG_TRACE_TYPE, LOG_TRACE_ENTER);
			message = LOG_TRACE_ENTER;
		} else if (logType == 6) {
			meta.put(LOG_TRACE_TYPE, LOG_TRACE_EXIT);
			message = LOG_TRACE_EXIT;
		}

		String msg = (text == null) ? "" : text.toString();
		// A trace enter with text "load" gives "Enter - load". With no text it gives "Enter".
		// Other levels log the text alone.
		message += (message.isEmpty() || msg.isEmpty()) ? msg : " - " + msg;
		log.put(LOG_MESSAGE, message);
		
		meta.put(LOG_LOGGING_OBJECT, getLoggingObjectName(loggingObject));
		meta.put(LOG_METHOD_NAME, methodName);		
		meta.put(LOG_APP_ID, appId);
		meta.put(LOG_THREAD_ID, getCurrentThreadId());
		
		// excludeUserInfo drops only the user id and remote address. The tenant id is still
		// logged.
		if (!excludeUserInfo) {	
			if (null != loggingContext.userId && !loggingContext.userId.isEmpty()) {
				meta.put(LOG_USER_ID, loggingContext.userId);
			}
			if (null != loggingContext.remoteAddress && !loggingContext.remoteAddress.isEmpty()) {
				meta.put(LOG_REMOTE_ADDRESS, loggingContext.remoteAddress);
			}
		}
		
		if (null != loggingContext.tenantId && !loggingContext.tenantId.isEmpty()) {
			meta.put(LOG_TENANT_ID, loggingContext.tenantId);
		}
		
		// 1 = error
		boolean errorLog = logType == 1 && throwable != null;
		// A stack trace is attached only for level 1 with a throwable. Warnings carry none even if
		// an exception is passed.
		if (errorLog) {
			String exceptionText = toStackTrace(throwable);		
			if (exceptionText != null && !exceptionText.isEmpty()) {
				meta.put(LOG_STACK_TRACE, exceptionText);
			}			
		}
		
		return log;
	}
    
    private static String toNormalizedLogLevel(int logLevel) {
		// Unrecognised levels fall back to INFO. Level 7 maps to DEBUG, as 4 does.
		String loggedLevel = LOG_LEVEL_INFO;
		if (logLevel == 1) {
			loggedLevel = LOG_LEVEL_ERROR;
		} else if (logLevel == 2) {
			loggedLevel = LOG_LEVEL_WARN;
		} else if (logLevel == 3) {
			loggedLevel = LOG_LEVEL_INFO;
		} else if (logLevel == 4 || logLevel == 7) {
			loggedLevel = LOG_LEVEL_DEBUG;
		} else if (logLevel == 5 || logLevel == 6) {
			loggedLevel = LOG_LEVEL_TRACE;
		}
		return loggedLevel;
	}

    
    /**
     * Returns the current thread id as a hex string
     * @return the thread id
     */
    public static String getCurrentThreadId() {
    	// Zero-padded to at least 8 hex digits, so thread id 255 gives "000000ff". Larger ids are
    	// not truncated.
    	return String.format("%08x", Thread.currentThread().getId());
    }
    
    /**
     * Returns the logging objects canonical name
     * @param loggingObject
     * @return the name of the canonical object
     */
    static String getLoggingObjectName(Object loggingObject) {
    	if (loggingObject == null) {
    		return null;
    	} else if (loggingObject instanceof Class) {
    		// A Class is logged by its own name rather than as java.lang.Class.
    		return ((Class<?>)loggingObject).getName();
    	} else {
    		// getCanonicalName returns null for anonymous and local classes, so this field is then
    		// null.
    		return loggingObject.getClass().getCanonicalName();
    	}
    }
    
    /**
     * Returns the printStackTrace stream as a string if present
     * @param exception the exception
     * @return the stack trace string if exception not null, null otherwise
     */
    public static String toStackTrace(Throwable exception) {
    	String result = null;
    	
        if (exception != null) {
        	// Autoflush matters here because printStackTrace writes with println, which flushes
        	// each line before baos is read. The bytes are decoded with the platform default
        	// charset.
        	try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        			PrintWriter pw = new PrintWriter(baos, true)) {
        		exception.printStackTrace(pw);        		
        		result = baos.toString();
        	}				
			catch (IOException e) {
				result = exception.toString();
			}
        }
        
        return result;
    }

}
