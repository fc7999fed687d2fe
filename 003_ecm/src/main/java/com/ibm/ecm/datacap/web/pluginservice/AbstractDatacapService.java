/*
 * Base for plugin services that run a subclass's request work and turn its outcome into an HTTP
 * reply. execute stores the callbacks' logger and the request in instance fields, calls onExecute,
 * prints the returned text to the response, and maps each failure to error info written to the
 * response; logon failures are the one exception and are rethrown. Every logging helper wraps its
 * message in a block holding the session id and repository id, both read from the stored request.
 * Until execute has set the logger, every helper does nothing and isDebugEnabled returns false.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.repositoryType.DatacapRepositoryUtils;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapPluginPerformanceLogger;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginRepositoryLogonException;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * PluginService - abstract
 * 
 */
public abstract class AbstractDatacapService extends PluginService {

    /**
     * Set at the start of each execute call; while null, every logging helper is skipped.
     */
    private PluginLogger logger = null;
    /**
     * Assigned together with the logger in execute; getRepositoryId reads it without a null check.
     */
    private HttpServletRequest httpRequest = null;
    /**
     * Method name logged by execute and by the helpers that take no method name.
     */
    protected static final String DEFAULT_LOGGING_METHODNAME = "execute";

	protected String getRepositoryId()
	{
		String repositoryId = httpRequest.getParameter("repositoryId");
		// A request with repositoryId=abc gives "abc"; a request without the parameter gives the
		// literal "Not Found", so log lines always have a value.
		return (null == repositoryId) ? "Not Found" : repositoryId;
	}

    /**
     * Returns the text that execute prints to the response; returning null makes execute write
     * nothing.
     */
    protected abstract String onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request,
            HttpServletResponse response) throws DatacapException, PluginRepositoryLogonException;

    /**
     * Returns null when the configuration is missing or only whitespace. Otherwise it splits on
     * commas without trimming, so "url, app" gives ["url", " app"], and trailing empty entries are
     * dropped, so "a,b," gives ["a", "b"].
     */
    protected String[] loadConfiguration(PluginServiceCallbacks callbacks) throws Exception {
    	final String methodName = "loadConfiguration";
        logEntry(methodName);
        String configurations = callbacks.loadConfiguration();
        if (null == configurations || 0 == configurations.trim().length()) {
            logWarning(methodName, "No configuration is found. You need to specify at least url of Datacap server and default application.");
            logExit(methodName);
            return null;
        }
        
        // The check stops the configuration string from being built when debug logging is off.
        if (isDebugEnabled()) {
            logDebug(methodName, "Plugin configuration: " + configurations);
        }
        
        logExit(methodName);
        return configurations.split(",");
    }

	
    @Override
    public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The logger and request must be stored before logEntry, because every helper reads these
        // fields.
        logger = callbacks.getLogger();
        this.httpRequest = request;
        logEntry();
        
        DatacapPluginPerformanceLogger datacapPluginPerformanceLogger = getPerformanceLogger();

        try {
            String resultJson = onExecute(callbacks, request, response);
            if (null == resultJson) {
                // Returning here skips both logExit and the performance log below.
                return;
            }

            // The code below returns text back to the client.
            PrintWriter writer = response.getWriter();
            writer.print(resultJson);
            writer.flush();
            // The writer is flushed and then closed once the whole result has been printed.
            writer.close();
        }
        catch (IOException iex) {
        	// onExecute declares no IOException, so this checked exception can only come from
        	// getWriter.
        	logger.logError(this, getRepositoryId()+"::execute(PluginServiceCallbacks, HttpServletRequest, HttpServletResponse)", iex);

            // IO errors
            DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR", DCMessage.MessageType.ERROR,
                    request.getLocale());
            DatacapRepositoryUtils.writeErrorInfo(response, msg);
        }
        catch (DatacapException ex) {
        	// A DatacapException carries its own message, which is sent to the client unchanged.
        	logger.logError(this, getRepositoryId()+"::execute(PluginServiceCallbacks, HttpServletRequest, HttpServletResponse)", ex);

            // Datacap errors
            DatacapRepositoryUtils.writeErrorInfo(response, ex.getDCMessage());
        }
        catch (PluginRepositoryLogonException logex) {
        	logger.logError(this, getRepositoryId()+"::execute(PluginServiceCallbacks, HttpServletRequest, HttpServletResponse)", logex);

            // Rethrown so the caller handles the failed logon; this skips logExit and the
            // performance log.
            throw logex;
        }
        catch (Exception e) {
        	// Catches everything else, runtime exceptions included, and replaces the message text
        	// with a generic localized string.
        	logger.logError(this, getRepositoryId()+"::execute(PluginServiceCallbacks, HttpServletRequest, HttpServletResponse)", e);

            // General errors
            DCMessage msg = DCMessage.getDCMessage("DC_GENERAL_ERROR", DCMessage.MessageType.ERROR,
                    request.getLocale());
            msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
            DatacapRepositoryUtils.writeErrorInfo(response, msg);
        }

        // Reached after success and after each handled error, but not after the early return or a
        // rethrown logon failure.
        logExit();
        
        datacapPluginPerformanceLogger.logPerf(this, DEFAULT_LOGGING_METHODNAME, httpRequest);
    }

    /**
     * Case-sensitive substring test, so "<HTML>" gives false; a null argument throws.
     */
    private boolean checkHtmlString(String str) {
        int offset = str.indexOf("html");
        if (-1 != offset) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static String getSessionId(HttpServletRequest request)
    {
        // Passing false means no new session is created; when the request has none, an empty id is
        // logged.
        HttpSession session = request.getSession(false);
        return (null == session) ? "" : session.getId();
    }	

    protected DatacapPluginPerformanceLogger getPerformanceLogger() {
    	// Builds a new instance on every call, bound to whatever logger is set at that moment.
    	return DatacapPluginPerformanceLogger.newInstance(logger);
    }

    /**
     * Lets subclasses log entry into their own methods with the same session and repository block.
     */
    protected void logEntry(String methodName) {
		if (null != logger) {
			logger.logEntry(this, methodName, httpRequest, "\n{\n" + "    SessionId: " + getSessionId(httpRequest) + ",\n" + "    RepositoryId: " + getRepositoryId() + ",\n" +"}");
		}
    }

    private static final String REPOSITORY_ID = "repositoryId";
    
    /**
     * Used only by execute; it logs under the default method name.
     */
    private void logEntry() {
		if (null != logger) {
			logger.logEntry(this, DEFAULT_LOGGING_METHODNAME, httpRequest, "\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"}"
			);
		}
    }

    protected void logExit(String methodName) {
		if (null != logger) {
			logger.logExit(this, methodName, httpRequest, "\n{\n" + "    SessionId: " + getSessionId(httpRequest) + ",\n" + "    RepositoryId: " + getRepositoryId() + ",\n" +"}");
		}
    }

    private void logExit() {
		if (null != logger) {
			logger.logExit(this, DEFAULT_LOGGING_METHODNAME, httpRequest, "\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"}"
			);
		}
    }

    /**
     * Adds a LogMessage line to the block; the method name comes from the caller.
     */
    protected void logError(String methodName, String logMessage) {
		if (null != logger) {
			logger.logError(this, methodName, httpRequest, "\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
					"}"
			);
		}
    }

    /**
     * Sends the throwable to the logger beside the block, so it is reported in its own right and
     * not flattened into the message text.
     */
    protected void logError(String methodName, String logMessage, Throwable throwable) {
		if (null != logger) {
			logger.logError(this, methodName, httpRequest, 
					"\n{\n" + 
						"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
						"    RepositoryId: " + getRepositoryId() + ",\n" +
						"    LogMessage: " + logMessage + "\n" + 
					"}",
					throwable
			);
		}
    }

    /**
     * Logs under the default method name, as execute would.
     */
    protected void logError(String logMessage) {
		if (null != logger) {
			logger.logError(this, DEFAULT_LOGGING_METHODNAME, httpRequest, "\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
					"}"
			);
		}
    }

    /**
     * Logs only the session and repository block plus the throwable, with no message line.
     */
    protected void logError(Throwable throwable) {
		if (null != logger) {
			logger.logError(this, DEFAULT_LOGGING_METHODNAME, httpRequest, 
					"\n{\n" + 
						"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
						"    RepositoryId: " + getRepositoryId() + ",\n" +
					"}",
					throwable
			);
		}
    }

    protected void logError(String logMessage, Throwable throwable) {
		if (null != logger) {
			logger.logError(this, DEFAULT_LOGGING_METHODNAME, httpRequest, 
					"\n{\n" + 
						"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
						"    RepositoryId: " + getRepositoryId() + ",\n" +
						"    LogMessage: " + logMessage + "\n" + 
					"}",
					throwable
			);
		}
    }
    
    /**
     * This needs its own name because an overload logError(String, Throwable) already exists with
     * the string taken as the message.
     */
    protected void logErrorWithMethodName(String methodName, Throwable throwable) {
		if (null != logger) {
			logger.logError(this, methodName, httpRequest, 
					"\n{\n" + 
						"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
						"    RepositoryId: " + getRepositoryId() + ",\n" +
					"}",
					throwable
			);
		}
    }    

    /**
     * Same block layout as logError, sent at warning level.
     */
    protected void logWarning(String methodName, String logMessage) {
		if (null != logger) {
			logger.logWarning(this, methodName, httpRequest, 
				"\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
				"}"
			);
		}
    }

    protected void logWarning(String logMessage) {
		if (null != logger) {
			logger.logWarning(this, DEFAULT_LOGGING_METHODNAME, httpRequest, 
				"\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
				"}"
			);
		}
    }

    /**
     * Same block layout, sent at info level with the caller's method name.
     */
    protected void logInfo(String methodName, String logMessage) {
		if (null != logger) {
			logger.logInfo(this, methodName, httpRequest, 
				"\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
				"}"
			);
		}
    }

    protected void logInfo(String logMessage) {
		if (null != logger) {
			logger.logInfo(this, DEFAULT_LOGGING_METHODNAME, httpRequest, 
				"\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
				"}"
			);
		}
    }

    /**
     * Returns false when no logger is set, so callers skip building debug text before execute
     * runs.
     */
    protected boolean isDebugEnabled() {
		if (null != logger) {
			return logger.isDebugLogged();
		}
		return false;
    }
    
    /**
     * Callers should check isDebugEnabled first, because the arguments are built even when the
     * logger discards them.
     */
    protected void logDebug(String methodName, String logMessage) {
		if (null != logger) {
			logger.logDebug(this, methodName, httpRequest, 
				"\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
				"}"
			);
		}
    }
    
    /**
     * Debug message logged under the default method name.
     */
    protected void logDebug(String logMessage) {
		if (null != logger) {
			logger.logDebug(this, DEFAULT_LOGGING_METHODNAME, httpRequest, 
				"\n{\n" + 
					"    SessionId: " + getSessionId(httpRequest) + ",\n" + 
					"    RepositoryId: " + getRepositoryId() + ",\n" +
					"    LogMessage: " + logMessage + "\n" + 
				"}"
			);
		}
    }

}
