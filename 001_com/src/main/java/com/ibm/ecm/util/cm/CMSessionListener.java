/*
 * Releases content-management connections held in an HTTP session once this listener is unbound
 * from it, whether by removal or session invalidation; binding only logs the session and its
 * timeout. On unbind it reads the session attribute "cm_servers", a Hashtable of server name to
 * CMConnection, and destroys each connection in turn.
 */
package com.ibm.ecm.util.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.serviceability.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This listens for HttpSessionBindingEvents. When the session is unbound, the CMConnection objects stored in the session are destroyed. 
 */
public class CMSessionListener implements HttpSessionBindingListener {
	
	public void valueBound(HttpSessionBindingEvent event) {
		final String methodName = "valueBound"; //$NON-NLS-1$
		HttpSession session = event.getSession();
		Logger.logEntry(this, methodName, session);
		Logger.logInfo(this, methodName, event.getSession(), "Session: " + event.getSession() + "    maxInactiveInterval=" + event.getSession().getMaxInactiveInterval()); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logExit(this, methodName, session);
	}
	
	/**
	 * Nothing is destroyed unless the session still holds "cm_servers"; an absent attribute just
	 * logs entry and exit.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		final String methodName = "valueUnbound"; //$NON-NLS-1$
		HttpSession session = event.getSession();
		Logger.logEntry(this, methodName, session);

		Hashtable servers = null;
		CMConnection connection = null;
		try {
			if (session != null && session.getAttribute("cm_servers") != null) { //$NON-NLS-1$
				servers = (Hashtable) session.getAttribute("cm_servers"); //$NON-NLS-1$
				if (servers != null) {
					if (servers.keySet() == null)
						return;
					Enumeration eLoop = servers.keys();
					while (eLoop.hasMoreElements()) {
						String serverName = (String) eLoop.nextElement();
						connection = (CMConnection) servers.get(serverName);
						Logger.logInfo(this, methodName, session, "invalidate " + serverName + " for " + Logger.getFormattedUser(connection.getUserId(), null, null)); //$NON-NLS-1$ //$NON-NLS-2$
				        // Destroy failures are caught per connection so the remaining servers are
				        // still destroyed.
				        try {
				        	connection.destroy();
				        } catch (Exception e) {
				        	Logger.logError(this, methodName, session, e);
				        }
					}
				}
			}
		}
		catch (Exception e) {
			// Other exceptions, such as a key that is not a String, end the walk here after
			// logging.
			Logger.logError(this, methodName, session, e);
		}
		
		Logger.logExit(this, methodName, session);
	}
	
}
