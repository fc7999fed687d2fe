package com.ibm.ecm.extension;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Support class to get access to the p8 connection.
 */
public class PluginServiceUtil {	
	/**
	 * Looks up a connection cached in the session under connectionListKey, keyed by repositoryId.
	 * Returns null when there is no session, no list or no id.
	 */
	static Object getConnection(HttpServletRequest request,
								String connectionListKey,
								String repositoryId) {
		String methodName = "getConnection";
		PluginServiceCallbacks callbackService = (PluginServiceCallbacks)request.getAttribute("PluginServiceCallbacks");
		// Plugin logging is skipped when the request has no PluginServiceCallbacks attribute.
		PluginLogger logger = (callbackService != null) ? callbackService.getLogger() : null;
		if(logger != null) {
			logger.logEntry(PluginServiceUtil.class, methodName, request);
		}
		Object connection = null;
		// getSession(false) never creates a session.
		HttpSession session = request.getSession(false);
		if (session != null) {
			if(logger != null) {
				logger.logDebug(PluginServiceUtil.class, methodName, request, "serverName: " + repositoryId);
			}

			
			// Unchecked cast: a value of another type under this key throws ClassCastException.
			Hashtable<String, Object> connectionList = (Hashtable<String, Object>)session.getAttribute(connectionListKey);
			
			if(connectionList != null) {
				if(null != repositoryId) {
				    connection = connectionList.get(repositoryId);
				    // This static logger writes even when no plugin logger is available.
				    Logger.logDebug(P8Util.class, methodName, request,
							"Returning connection: " + connection);
				}
							
			}
		}

		if(logger != null) {
			logger.logDebug(PluginServiceUtil.class, methodName, request, "Returning connection: " + connection);
			logger.logExit(PluginServiceUtil.class, methodName, request);
		}			

		return connection;
	}	
}
