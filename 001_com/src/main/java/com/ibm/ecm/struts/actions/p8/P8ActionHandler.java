/*
 * Contract for getting, storing and removing the repository connection tied to an HTTP request,
 * looked up by repository id or stored with a token.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.p8.P8Connection;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public interface P8ActionHandler {

	Connection getConnection(HttpServletRequest request, MessageResources resources, String repositoryId);

	void removeConnection(HttpServletRequest request);
	
	void setConnection(HttpServletRequest request, Connection connection, String token);
	
	/**
	 * Unlike getConnection, it also takes the response and may throw LoginException when a
	 * connection cannot be obtained.
	 */
	P8Connection getConnectionWithRecovery(HttpServletRequest request, HttpServletResponse response, MessageResources resources, String repositoryId) throws LoginException, Exception;
	
}
