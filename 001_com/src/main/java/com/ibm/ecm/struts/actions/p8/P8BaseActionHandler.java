/*
 * Keeps P8 connections per HTTP session in a Hashtable stored under the session attribute
 * "p8_servers", keyed by repository id. setConnection creates that table on first use and stores
 * the connection, while removeConnection drops the entry named by the request's "repositoryId"
 * parameter. getConnectionWithRecovery first asks P8Util for the connection; when none comes back
 * and the repository uses the EJB connection type, it logs on again with the container's subject
 * and repeats the lookup.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.p8.P8LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Obtains, stores and retrieves a connection for use by a P8 action.
 */
public class P8BaseActionHandler implements P8ActionHandler {

    /**
     * Returns the P8 connection for the given server
     * 
     * @param request
     */
    @Override
	public Connection getConnection(HttpServletRequest request, MessageResources messageResources, String serverName) {
    		return P8Util.getConnection(request, serverName);
    }
    
    /**
     * Returns the P8 connection, using recovery if necessary for EJB connection types
     * 
     * @param request
     * @param response
     * @param messageResources
     * @param serverName
     * @throws Exception
     */
    @Override
	public P8Connection getConnectionWithRecovery(HttpServletRequest request, HttpServletResponse response, MessageResources messageResources, String serverName)
    		throws LoginException, Exception {
    		
    		// A non-null connection is returned as is; only a null result enters the recovery
    		// branch.
    		P8Connection connection = (P8Connection) P8Util.getConnection(request, serverName);
    		if (null == connection){ //try recovery for EJB connection type
    			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
    			RepositoryConfig repoCfg = configInterface.getRepositoryConfig(request);
    			// Recovery is skipped when no repository config is found or its connection type is
    			// not EJB, and the method then returns null.
    			if (null != repoCfg && P8LogonAction.getConnectionType(repoCfg.getServerName()).equals(P8LogonAction.EJB_CONNECTION_TYPE)){
	    	        // Without a container subject no logon is attempted, so the result stays null.
	    	        Subject subject = ContainerLogonAction.getContainerSubject(request);
	    	        if (null != subject){
		    	        try {
		    	        		P8LogonAction p8LogonAction = new P8LogonAction();
		    	        		P8LogonMediator mediator = new P8LogonMediator(request, messageResources, request.getLocale());
		    		    		// The new connection is not taken from this call but looked up
		    		    		// again by serverName; any exception from the logon or the lookup
		    		    		// is swallowed, leaving connection null.
		    		    		p8LogonAction.createP8Connection(request, response, mediator, null, null, ContainerLogonAction.NAVIGATOR_STANZA, repoCfg, subject);
		    		    		connection = (P8Connection) P8Util.getConnection(request, serverName);
		    	        }catch (Exception e){/*ignore exception*/  }
	    	        }
    			}
    		}
    		return connection;
    }

    /**
     * Remove a P8 connection
     * 
     * @param request
     */
    @Override
	public void removeConnection(HttpServletRequest request) {
		// The key comes from the request, not from an argument; a session without a "p8_servers"
		// table, or a missing parameter, makes this step throw NullPointerException.
		String serverName = request.getParameter("repositoryId");
		Hashtable connectionList = (Hashtable) request.getSession(true).getAttribute("p8_servers");
		connectionList.remove(serverName);
    }
    
    /**
     * Set a P8 connection
     * 
     * @param request
     * @param connection
     * @param repositoryId
     */
	@Override
	public void setConnection(HttpServletRequest request, Connection connection,
			String repositoryId){
		String methodName = "setConnection";
		Logger.logEntry(P8BaseActionHandler.class, methodName, request);
		Hashtable connectionList= (Hashtable)request.getSession(true).getAttribute("p8_servers");
		Logger.logDebug(P8BaseActionHandler.class, methodName, request, " connectionList: " + connectionList);
		
		// On the first call in a session an empty table is stored and the method calls itself
		// once; the second call finds the table, so recursion goes only one level deep.
		if(connectionList == null){
			request.getSession(true).setAttribute("p8_servers", new Hashtable<>());
			setConnection(request,connection,repositoryId);
		}
		else{
			Logger.logDebug(P8BaseActionHandler.class, methodName, request, "repositoryId: " +repositoryId);
			String serverName = (repositoryId);
			// A null repositoryId falls back to the request parameter; if both are null,
			// Hashtable.put throws NullPointerException.
			if(repositoryId == null){
				serverName = request.getParameter("repositoryId");
			}
			// The cast runs before storing, so a connection that is not a P8Connection fails here
			// with ClassCastException.
			Logger.logDebug(P8BaseActionHandler.class, methodName, request, "objectstore name: " + ((P8Connection)connection).getObjectStoreName());
			Logger.logDebug(P8BaseActionHandler.class, methodName, request, "serverName: " + serverName);
			// Replaces any connection already stored under the same server name.
			connectionList.put(serverName, connection);
		}
		Logger.logExit(P8BaseActionHandler.class, methodName, request);

	}


}
