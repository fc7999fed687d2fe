package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Connections live in the HTTP session in one Hashtable under "CMIS_servers", keyed by server
 * name, which getConnection looks up by repository id.
 */
public class ConnectionUtils {

	public ConnectionUtils() {
	}

	/**
	 * This method stores the connection in the http servlet session
	 * @param request
	 * @param connection
	 * @param serverName
	 */
	public static void storeConnectionInHttpSession(HttpServletRequest request, CMISConnection connection, String serverName) {
		String methodName = "storeConnectionInHttpSession";
		Logger.logEntry(ConnectionUtils.class, methodName, request);
		//store server item by server name
		//Always create a session if one doesn't exist.
		Hashtable<String, CMISConnection> connectionList = (Hashtable) request.getSession(true).getAttribute("CMIS_servers");
		if(connectionList == null) {
			//First time we're coming in to store a connection so go create the list.
			connectionList = createCmisConnectionListInHttpSession(request);
		}	
		Logger.logDebug(ConnectionUtils.class, methodName, request, "serverName: " + serverName);
		// This replaces any connection already stored under the same name.
		connectionList.put(serverName, connection);
		Logger.logExit(ConnectionUtils.class, methodName, request);
	}

	
	/**
	 * Create a hashtable that will hold servers of interests to the user for the CMIS search.
	 * @param request HttpServletRequest
	 * @return Hashtable connectionList
	 */
	private static Hashtable<String, CMISConnection> createCmisConnectionListInHttpSession(HttpServletRequest request) {
		Hashtable<String, CMISConnection> connections = new Hashtable<String, CMISConnection>();
		// The table is put into the session before it is returned, so the caller fills the same
		// instance that later lookups read.
		request.getSession(true).setAttribute("CMIS_servers", connections);
		return connections;
	}

	public static CMISConnection getConnection(HttpServletRequest request) {
		return getConnection(request, null);
	}
	
	/**
	 * This method returns the cmisConnection from the HTTP servlet session.
	 * If the connection could not be found then this method will return null.
	 * If no repositoryId is given, the "repositoryId" request parameter is used.
	 * @param request HttpServletRequest
	 * @param repositoryId
	 * @return CMISConnection connection object
	 */
	public static CMISConnection getConnection(HttpServletRequest request, String repositoryId) {
		CMISConnection connection = null;
		if(repositoryId == null){
			repositoryId = request.getParameter("repositoryId");
		}
		
		if(repositoryId!=null) {
			
			// Passing false means a lookup never creates a session. The result is null when there
			// is no id, no session, no table or no entry.
			HttpSession httpSession = request.getSession(false);
			if(httpSession != null) {

				Hashtable<?, ?> connectionList = (Hashtable<?, ?>)httpSession.getAttribute("CMIS_servers");
				if(connectionList != null) {
					connection = (CMISConnection)connectionList.get(repositoryId);
				}
				else {
					connection = null;  //ensure it's null
				}
			}
		}
		else 
			connection = null;
		
		return connection;
	}
	
	/**
	 * Removes the connection of the repository named by the "repositoryId" request parameter from
	 * the HTTP session, clearing its CMIS session cache.
	 * @param request HttpServletRequest
	 */
	public static void removeConnection(HttpServletRequest request) {
		String repositoryId = request.getParameter("repositoryId");
		HttpSession httpSession = request.getSession(false);
		if (repositoryId != null && httpSession != null) {
			Hashtable<?, ?> connectionList = (Hashtable<?, ?>)httpSession.getAttribute("CMIS_servers");
			if (connectionList != null) {
				CMISConnection conn = (CMISConnection) connectionList.remove(repositoryId);
				if (conn != null) {
					conn.getCMISSession().clear();
				}
			}
		}
	}

	public static void removeAllCmisConnections(HttpSession httpSession) {
		Hashtable<?, ?> connectionList = (Hashtable<?, ?>)httpSession.getAttribute("CMIS_servers");
		if (connectionList != null) {
			Iterator<?> connIt = connectionList.entrySet().iterator();
			while (connIt.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry entry = (Map.Entry) connIt.next();
				CMISConnection conn = (CMISConnection)entry.getValue();
				if (conn != null) {
                    // Each connection's CMIS session cache is cleared before the table is emptied
                    // and removed.
                    conn.getCMISSession().clear();
                }
			}
			connectionList.clear();
		}
		httpSession.removeAttribute("CMIS_servers");
	}

	public static void checkForCmisLocaleChange(HttpServletRequest request) {
		HttpSession httpSession = request.getSession();
		Hashtable<?, ?> connectionList = (Hashtable<?, ?>)httpSession.getAttribute("CMIS_servers");
		if (connectionList != null) {
			Iterator<?> connIt = connectionList.entrySet().iterator();
			// Only the first entry in the Hashtable's unordered iteration is compared with the
			// request locale. A mismatch drops every stored connection.
			if (connIt.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry entry = (Map.Entry) connIt.next();
				CMISConnection conn = (CMISConnection)entry.getValue();
				if (conn != null) {
					Locale cmisLocale = conn.getCMISSession().getLocale();
					Locale requestLocal = request.getLocale();
					if (! cmisLocale.equals(requestLocal)) {
						ConnectionUtils.removeAllCmisConnections(httpSession);
					}
				}
			}
		}
			
	}
	public static void printHttpSessionAttributes(HttpSession session) {
		// This writes to standard output, not the Logger.
		System.out.println("**** printing attributes");
		Enumeration e = session.getAttributeNames();
		while(e.hasMoreElements()) {
			String name = (String)e.nextElement();
			System.out.println(name + "=" + session.getAttribute(name));
		}
				
	}
	
}
