package com.ibm.ecm.serviceability;

import javax.servlet.ServletRequest;

public class ESAPIWafLogger
{
    /**
     * Request attribute prefix. The full key appends loggingObject.hashCode(), so objects with
     * equal hash codes share one cached logger per request.
     */
    private static final String LOGGER_KEY = "ESAPIWafLogger.logger";

    public static final String EVENT_SUCCESS = "(Success)";
    public static final String EVENT_FAILURE = "(Failure)";
    public static final String EVENT_UNSPECIFIED = "(Unspecified)";
    public static final String SECURITY_FAILURE = "(Security Failure)";
    public static final String SECURITY_SUCCESS = "(Security Success)";

    /*
     * Private instance variables
     */
    private Object loggingObject;
    private Logger.LoggingContext loggingContext = null;

    /*
     * This constructor is hidden.
     * The way to create a new logger is to call one of the public get methods.
     */
    private ESAPIWafLogger()
    {
    	
    }

    /*
     * Creates a new logger for the given object.
     */
    public static ESAPIWafLogger get(Object loggingObject)
    {
    	// No logging context is set, so every log call on this logger is dropped until
    	// setLoggingContext is called.
    	ESAPIWafLogger logger = new ESAPIWafLogger();
        logger.loggingObject = loggingObject;
        return logger;
    }

    /*
     * Creates a new logger for the given object with the given logging context.
     */
    public static ESAPIWafLogger get(Object loggingObject, Logger.LoggingContext loggingContext)
    {
    	ESAPIWafLogger logger = new ESAPIWafLogger();
        logger.loggingObject = loggingObject;
        logger.setLoggingContext(loggingContext);
        return logger;
    }

    /*
     * Retrieves the logger for the given object cached on the request.
     * If one does not already exist, a new one is created and cached.
     */
    public static ESAPIWafLogger get(Object loggingObject, ServletRequest request)
    {
        // The first call for an object on a request creates and caches the logger. Later calls on
        // that request return the same instance, with the context taken from the first call.
        ESAPIWafLogger logger = (ESAPIWafLogger)request.getAttribute((LOGGER_KEY + loggingObject.hashCode()));

        if(null == logger)
        {
            logger = new ESAPIWafLogger();
            logger.loggingObject = loggingObject;
            logger.setLoggingContext(Logger.getLoggingContext(request));
            request.setAttribute((LOGGER_KEY + loggingObject.hashCode()), logger);
        }

        return logger;
    }

    /*
     * Sets the LoggingContext as a local instance variable so
     * we don't end up having to pass it around everywhere.
     **/
    public void setLoggingContext(Logger.LoggingContext loggingContext)
    {
        this.loggingContext = loggingContext;
    }

    /*
     * Logs an informational message.
     */
    public void info(String eventType, String text)
    {
        // Every log method drops its message silently when loggingContext is null. eventType is
        // passed in the slot Logger uses for the method name.
        if(loggingContext!=null)
            Logger.logInfo(loggingObject, eventType, loggingContext, text);

    }

    /*
     * Logs a debug message.
     */
    public void debug(String eventType, String text)
    {
        if(loggingContext!=null)
            Logger.logDebug(loggingObject, eventType, loggingContext, text);
    }

    /*
     * Logs an error and the associated exception information.
     */
    public void error(String eventType, String text, Exception exc)
    {
        if(loggingContext!=null)
            Logger.logError(loggingObject, eventType, loggingContext, text, exc);
    }

    /*
     * Logs an error message
     */
    public void error(String eventType, String text)
    {
        if(loggingContext!=null)
            Logger.logError(loggingObject, eventType, loggingContext, text);
    }

    /*
     * Logs a warning message
     */
    public void warning(String eventType, String text)
    {
        if(loggingContext!=null)
            Logger.logWarning(loggingObject, eventType, loggingContext, text);
    }

}
