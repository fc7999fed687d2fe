/*
 * Releases OD server connections when this listener is unbound from an HTTP session. On unbind it
 * reads the session's "od_servers" table, which maps server names to ODConnection objects. For
 * each connected entry it cancels, logs off and terminates the server, then removes the table from
 * the session. Binding only logs the session's inactivity timeout.
 */
package com.ibm.ecm.util.od;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class ODSessionListener implements HttpSessionBindingListener 
{

	// Class Constructor
	public ODSessionListener()
	{

	}

	public void valueBound(HttpSessionBindingEvent event)
	{
        String methodName = "valueBound";

        HttpSession session = event.getSession();
        Logger.logEntry(this, methodName, session);

        Logger.logDebug(this,methodName,event.getSession(),"Session" + event.getSession()+"    maxInactiveInterval="+event.getSession().getMaxInactiveInterval());

        Logger.logExit(this, methodName, session);
	}

	public void valueUnbound(HttpSessionBindingEvent event) 
	{
		
		String methodName = "valueUnbound";

        HttpSession session = event.getSession();
        Logger.logEntry(this, methodName, session);
      
        Hashtable servers = null;
        
        try
        {
            if(session!=null)
            {
                // Get all Servers Object from Session
                servers = (Hashtable)session.getAttribute("od_servers");

                if(servers!=null)
                {
                    Set keys = servers.keySet();
                    if(keys==null)
                    {
                        return;
                    }
                    for (Enumeration eLoop = servers.keys(); eLoop.hasMoreElements();) 
                    {
                        String serverName = (String) eLoop.nextElement();
                        ODConnection connection = (ODConnection)servers.get(serverName);
	                    if(connection!=null)       
	                    {
	    					// Connections whose server is null or not initialized are skipped.
	    					if(connection.isConnected())
	    					{
	    						Logger.logInfo(this, methodName, session, "invalidate " + serverName + " for "+Logger.getFormattedUser(connection.getUserId(), null, null));  
                                // An ODException from any of the three calls skips the remaining
                                // calls for this server only; it is logged and the loop moves on
                                // to the next server.
                                try
                                {
                                    ODServer server = connection.getODServer();
                                	server.cancel();
                                	server.logoff();
                                	server.terminate();
                                }
                                catch( ODException e ) 
                                {
                                    Logger.logError(this, methodName, session, e);   
                                }
	    					}
	                    }
                    }
                }
            }
        }      
        catch( ODException ode )
        {
            Logger.logError(this, methodName, session, ode);
        }    
        catch( Exception e )
        {
            Logger.logError(this, methodName, session, e);
        }
        
        // This also runs after either catch, so the table is removed even when cleanup of a server
        // failed.
        session.removeAttribute("od_servers");
        
        Logger.logExit(this, methodName, session);
    }
	
}
