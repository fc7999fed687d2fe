package com.ibm.ecm.serviceability;

import javax.servlet.ServletRequest;

/**
 * Forwards to Logger with a fixed logging object and context. Every method does nothing when the
 * context is null.
 */
public class ESAPIWafLogger {
	
	// Define logging constants specific to WAF messages
	public static final String EVENT_SUCCESS = "(Success)";
	public static final String EVENT_FAILURE = "(Failure)";
	public static final String EVENT_UNSPECIFIED = "(Unspecified)";
	public static final String SECURITY_FAILURE = "(Security Failure)";
	public static final String SECURITY_SUCCESS = "(Security Success)";
	
	
	private static final String LOGGER_KEY = "ESAPIWafLogger.logger";
	private Object loggingObject;
	private Logger.LoggingContext loggingContext = null;
	
	private ESAPIWafLogger() {
		
	}
	
	/**
	 * Returns an ESAPIWafLogger instance for the given class and the current
	 * logging context. 
	 * @param loggingObject the object on which this instance operates, usually this
	 * @return ESAPIWafLogger instance
	 */
	public static ESAPIWafLogger get(Object loggingObject) {
		// Creates a new instance on each call. Unlike the request overload, nothing is cached.
		ESAPIWafLogger logger = new ESAPIWafLogger();
		logger.loggingObject = loggingObject;
		logger.setLoggingContext(Logger.getLoggingContext());
		
		return logger;
	}
	
	/**
	 * Returns an ESAPIWafLogger instance for the given class and the logging
	 * context stored in the request. ESAPIWafLogger instances will be cached so that 
	 * they get reused for each servlet request.
	 * 
	 * @param loggingObject the object on which this instance operates, usually this
	 * @param request the servlet request
	 * @return ESAPIWafLogger instance
	 */
	public static ESAPIWafLogger get(Object loggingObject, ServletRequest request) {
		// reuse logger if already present
		ESAPIWafLogger logger = (ESAPIWafLogger) request.getAttribute(LOGGER_KEY + loggingObject.hashCode());
		// Cached per request under LOGGER_KEY plus the object's hashCode. Two distinct objects
		// with equal hash codes share one logger, and with it the first object's logging object.
		// The context is read from the request only on creation.
		if (logger == null) {
			logger = new ESAPIWafLogger();
			logger.loggingObject = loggingObject;
			logger.setLoggingContext(Logger.getLoggingContext(request));
			// cache logger
			request.setAttribute(LOGGER_KEY + loggingObject.hashCode(), logger);
		}
		return logger;
	}
	
	/**
	 * Sets the loggingContext
	 * 
	 * @param context the logging context
	 */
	public void setLoggingContext(Logger.LoggingContext context) {
		loggingContext = context;
	}
	
	public void info(String eventType, String message) {
		// With no context the message is dropped silently rather than raising an error.
		if(loggingContext != null) {
			Logger.logInfo(loggingObject, eventType, loggingContext, message);
		}
	}
	
	public void info(String eventType, String message, Object... params) {
		if(loggingContext != null) {
			Logger.logInfo(loggingObject, eventType, loggingContext, message, params);
		}
	}
	
	public void debug(String eventType, String message) {
		if(loggingContext != null) {
			Logger.logDebug(loggingObject, eventType, loggingContext, message);
		}
	}
	
	public void debug(String eventType, String message, Object... params) {
		if(loggingContext != null) {
			Logger.logDebug(loggingObject, eventType, loggingContext, message, params);
		}
	}

	public void error(String eventType, String message, Exception exception) {		
		if(loggingContext != null) {
			Logger.logError(loggingObject, eventType, loggingContext, message, exception);
		}
	}
	
	public void error(String eventType, String message) {		
		if(loggingContext != null) {
			Logger.logError(loggingObject, eventType, loggingContext, message);
		}
	}

	public void warning(String eventType, String message) {
		if(loggingContext != null) {
			Logger.logWarning(loggingObject, eventType, loggingContext, message);
		}
	}
	
	
}
