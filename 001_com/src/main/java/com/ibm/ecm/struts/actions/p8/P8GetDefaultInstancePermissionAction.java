/*
 * Returns as JSON the default instance permissions of the Content Engine class named by
 * class_name. validateRequest requires repositoryId and class_name. executeAction holds the
 * connection's lock while it asks P8Permission for the class defaults and stores them on the
 * mediator, and it turns any exception into a general error.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8GetItemPermissionMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get the default instance permissions defined for a given class
 */
public class P8GetDefaultInstancePermissionAction extends P8BaseAction
{
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String classMethod = "executeAction";
		Logger.logEntry(this, classMethod, request);
		getResources(request);

		P8GetItemPermissionMediator permissionMediator = (P8GetItemPermissionMediator) getMediator(request);
		P8Connection connection = getConnection(request);

		// synchronize the connection so only one thread is executed per
		// connection
		synchronized (connection)
		{
			try
			{
				String sClassName = request.getParameter("class_name");
				// Defaults to false when the parameter is absent.
				boolean retainCreatorOwner = getBooleanRequestParameter(request, "retainCreatorOwner", false);
				Logger.logDebug(this, classMethod, request, "retainCreatorOwner = " + retainCreatorOwner); 
				
				// The flag is inverted before it is passed, so an absent retainCreatorOwner sends
				// true as the third argument.
				List<P8Permission> p8Perms = P8Permission.getDefaultInstancePermissions(connection, sClassName, !retainCreatorOwner);
				permissionMediator.setPermissions(p8Perms);
			}

			catch (Exception e)
			{
				logFDC(request, response, null, classMethod);
				Logger.logError(this, classMethod, request, e);
				permissionMediator.addError("error.exception.general", e
						.getMessage());
			}
			// Logged while the lock is still held. The JSON write below happens after the lock is
			// released.
			Logger.logExit(this, classMethod, request);
		} // end synchronized
		// Runs whether the permissions were stored or an error was added.
		writeJSONMediator(request, response);
	}

	/**
	 * Both missing parameters are reported together. The result follows the request's error flag.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{

		String classMethod = "validateRequest";
		Logger.logEntry(this, classMethod, request);
		BaseMediator mediator = getMediator(request);
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: repositoryId = " + serverName);
		if ((serverName == null) || (serverName.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		// request to get the class name
		String id = request.getParameter("class_name");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: " + "class_name" + " = " + id);
		if ((id == null) || (id.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "class_name");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, classMethod, request);
		return !getRequestHasErrors(request);
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8GetItemPermissionMediator mediator = new P8GetItemPermissionMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	/**
	 * Logs both request parameters so a failure can be traced back to its repository and class.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object form, String classMethod)
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, classMethod, request,
				"Request Parameter: repositoryId = " + serverName);
		String id = request.getParameter("class_name");
		Logger.logInfo(this, classMethod, request,
				"Request Parameter: " + "class_name" + " = " + id);
	}
}
