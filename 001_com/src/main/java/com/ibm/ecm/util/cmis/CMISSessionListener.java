/*
 * Logs the binding of this listener to an HTTP session and its unbinding. On bind it logs the
 * session and its maximum inactive interval. On unbind it reads the "CMIS_servers" Hashtable from
 * the session and logs each server name with its connection's user as being invalidated. It only
 * logs and does not close or remove any connection.
 */
package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class CMISSessionListener implements HttpSessionBindingListener {
	
	
	/**
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		String methodName="valueBound";
		HttpSession session = event.getSession();
		Logger.logEntry(this, methodName, session);
		
		Logger.logDebug(this,methodName, event.getSession(),
				"Session"+event.getSession()+"    maxInactiveInterval=" + event.getSession().getMaxInactiveInterval() );
		
		Logger.logExit(this, methodName, session);
	}

	/**
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		
		String methodName="valueUnbound";
		HttpSession session = event.getSession();
		Logger.logEntry(this, methodName, session);
		
		Hashtable servers = null;
		CMISConnection theServer = null;
		
		try {
			if (session != null){
				// The table must map String server names to CMISConnection values; any other type
				// throws ClassCastException, which is caught below.
				servers = (Hashtable) session.getAttribute("CMIS_servers");
			
				// log each server connection that is being invalidated
				if(servers != null){
					if (servers.keySet()==null)
						return;
					
					Enumeration eLoop = servers.keys();
					while (eLoop.hasMoreElements()) {								
						String serverName = (String)eLoop.nextElement();
						theServer =(CMISConnection) servers.get(serverName);
						// A missing connection for a key is skipped without logging.
						if (theServer != null) {
							Logger.logInfo(this, methodName, session, "invalidate " + serverName +
									" for "  +  Logger.getFormattedUser(theServer.getUserId(), null));
						}
					}
				}
			}
		} catch (Exception e) {
			// The error is logged and not rethrown, so the listener never fails the unbinding of
			// the session.
			Logger.logError(this, methodName, session, e);
			
		}
		Logger.logExit(this, methodName, session );
	}
}
