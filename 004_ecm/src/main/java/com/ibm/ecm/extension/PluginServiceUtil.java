package com.ibm.ecm.extension;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Support class to get access to the p8 connection.
 */
public class PluginServiceUtil {	

	/**
	 * Get a P8 connection from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return P8 connection
	 */
	public static P8Connection getP8Connection(HttpServletRequest request, String repositoryId) {
		// Each typed lookup casts the raw session value. An entry of another type under the same
		// key throws ClassCastException.
		return (P8Connection)getConnection(request, "p8_servers", repositoryId);
	}
	
	/**
	 * Get a CM connection from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return CM connection
	 */
	public static CMConnection getCMConnection(HttpServletRequest request, String repositoryId) {
		return (CMConnection)getConnection(request, "cm_servers", repositoryId);
	}
	
	/**
	 * Get an OD connection from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return OD connection
	 */
	public static ODConnection getODServer(HttpServletRequest request, String repositoryId) {
		return (ODConnection)getConnection(request, "od_servers", repositoryId);
	}
	
	/**
	 * Get a CMIS connection from the HTTP session using the request parameters
	 * 
	 * @param request HTTP servlet request
	 * @param repositoryId The ID of the repository
	 * @return CMIS connection
	 */
	public static CMISConnection getCMISConnection(HttpServletRequest request, String repositoryId) {
		// Session attribute names match exactly, including case, so this key must equal the name
		// under which CMIS connections are stored.
		return (CMISConnection)getConnection(request, "CMIS_servers", repositoryId);
	}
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
