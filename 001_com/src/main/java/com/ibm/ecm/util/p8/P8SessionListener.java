package com.ibm.ecm.util.p8;

import com.ibm.ecm.serviceability.Logger;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Listener notified when it is bound to or unbound from the session.
 * On unbinding, the P8 connections stored in the session are cleaned up.
 */
public class P8SessionListener implements HttpSessionBindingListener
{
	//invoked when this object is put in a session
	public void valueBound(HttpSessionBindingEvent event)
	{
		String methodName = "valueBound";
		HttpSession session=event.getSession();   
		Logger.logEntry(this,"valueBound",session);
		Logger.logInfo(this,"valueBound",
		      event.getSession(),"Session: "+event.getSession()+"    maxInactiveInterval="+event.getSession().getMaxInactiveInterval()); 
		Logger.logExit(this,"valueBound",session);
	}
	
	//invoked when this object is removed from a session
	public void valueUnbound(HttpSessionBindingEvent event) 
	{
		// The servlet container calls this when the listener leaves the session, including on
		// invalidation or timeout.
		String methodName = "valueUnbound";
		Logger.logEntry(this,methodName,event.getSession());
		HttpSession session= event.getSession();
		HashMap servers = null;
		Iterator eLoop = null;
		String serverName =null;
		P8Connection theServer = null;
		// An exception in any step ends the cleanup silently. Connections not yet reached are left
		// as they are, and exit is still logged.
		try
		{
			if (session!= null)
			{
				// This is a map from server name to P8Connection.
				servers = (HashMap)session.getAttribute("p8_servers");
				if (servers != null)
				{
					if (servers.keySet() == null)
						return;
					eLoop = servers.keySet().iterator();
					while (eLoop.hasNext())
					{
						serverName = (String)eLoop.next();
						if (serverName !=null)
						{
							theServer =  (P8Connection)servers.get(serverName);
							if (theServer != null)
							{
								Logger.logDebug(this,methodName,session,"invalidate "+serverName+" for "+Logger.getFormattedUser(null, null, null));
								// Each connection releases its resources for this session.
								theServer.cleanUp(session);
								theServer = null;
							}
						}
					}
				}
				// This runs only after every connection has been cleaned up.
				session.removeAttribute("syncServiceManager");
			}
		}
		catch (Exception ee)
		{
		}
		Logger.logExit(this,methodName,event.getSession());
	}
}
