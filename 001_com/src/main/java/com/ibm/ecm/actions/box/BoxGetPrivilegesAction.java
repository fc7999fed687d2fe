/*
 * Reports privileges for a Box repository through a BoxGetPrivilegesMediator. createMediator also
 * stores each new mediator as the request attribute named mediator. validateRequest builds a
 * mediator that way and records a missing repositoryId on it. executeAction fetches the request's
 * BoxConnection, gives it to the mediator obtained from getMediator, and writes that mediator as
 * JSON. Failures inside setConnection become mediator errors unless isConnectionLost reports a
 * lost connection.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxGetPrivilegesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxGetPrivilegesAction extends BoxBaseAction 
{
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		BoxGetPrivilegesMediator getPrivilegesMediator = new BoxGetPrivilegesMediator(request, getResources(request), request.getLocale());
		// Storing the mediator under the mediator attribute lets code that reads this request
		// attribute reach the same instance.
		request.setAttribute("mediator", getPrivilegesMediator);
		return getPrivilegesMediator;
	}
	
	/**
	 * @param request http request
	 * @param response http response
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		// The mediator comes from createMediator, so the error below is recorded on a newly
		// created instance, which also replaces the mediator request attribute.
		BoxGetPrivilegesMediator mediator = (BoxGetPrivilegesMediator)createMediator(request);		
		
		String serverName =  request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
		if (!validateParam(serverName))
		{
			mediator.addError( "error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		
		return !getRequestHasErrors(request);
	}
	
	/**
	 * FDC
	 * @param request http request
	 * @param response http response
	 * @param params input parameters, may be null
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		// server
		String serverName =  request.getParameter("repositoryId");
		// An absent repositoryId is logged as an empty string.
		Logger.logInfo( this, methodName, request, "Request Parameter: server = " + ((serverName != null) ? serverName : ""));
	}
	
	/**
	 * @param request http request
	 * @param response http response
	 */
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";
		
		// repository ID
		String repositoryId =  request.getParameter("repositoryId");
		Logger.logDebug(BoxGetPrivilegesAction.class, methodName, request, "repositoryId = " + repositoryId);
		
		// desktop
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(BoxGetPrivilegesAction.class, methodName, request, "desktopName = " + desktopName);
				
		// getConnection is called outside the try, so a failure to obtain the connection
		// propagates out of executeAction instead of becoming a mediator error.
		BoxConnection connection = getConnection( request );
		
		BoxGetPrivilegesMediator getPrivilegesMediator = (BoxGetPrivilegesMediator)getMediator(request);
		
		try
		{
			getPrivilegesMediator.setConnection(connection);
		}
		catch(Exception e)
		{
			// Box API failures are also passed to getErrorJSON; a lost connection adds no general
			// error here.
			if (!BoxUtil.isConnectionLost(e, getPrivilegesMediator))
			{
				if (e instanceof BoxAPIException)
					getErrorJSON( request, methodName, (BoxAPIException)e );
				getPrivilegesMediator.addError("error.exception.general", e.getMessage());
			}
		}
		
		writeJSONMediator(request, response);
	}
}
