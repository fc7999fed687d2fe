package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller for "delete" role action
 *
 */
public class CMDeleteRoleAction extends CMBaseAction implements Constants
{
	
	// Method that can be overridden to capture FDC data upon exceptions.
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		// For use if monitoring and serviceability are enhanced.
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
	}
	
	/*
	 * Execute the action to delete the role with the given id.
	 */
	@Override
	public void executeAction(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		String roleId = request.getParameter("id"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "roleId = " + roleId); //$NON-NLS-1$
		
		DKDatastoreICM dsICM = getDataStore(request);
		BaseMediator mediator = getMediator(request);
		
		try
		{
			// Only the service call holds the datastore lock; the success message is added after
			// it is released.
			synchronized (dsICM)
			{
				CM8SecurityService service = new CM8SecurityService(request,dsICM);
				service.deleteRoleObject(roleId);
			}
			Logger.logDebug(this, methodName, request, "Role was deleted"); //$NON-NLS-1$
			mediator.addMessage("role.delete.successful"); //$NON-NLS-1$
		}
		catch (com.ibm.ecm.security.SecurityException e)
		{
			// For error 7215 the user sees the message of the wrapped cause rather than the outer
			// exception's message.
			if (e.getErrorID()==7215)
			{
				Logger.logError(this, methodName, request, "User does not have enough privileges"); //$NON-NLS-1$
				mediator.addError("deleteRole.error.failed", e.getCause().getMessage()); //$NON-NLS-1$
			}
			else
			{
				Logger.logError(this, methodName, request, e.getMessage());
				mediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
			}
		}
		catch (Throwable e)
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
		}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validates incoming request parameters.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// No parameters are checked, so a missing id reaches deleteRoleObject as null.
		return true;
	}
	
	/**
	 * Method to create a BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator mediator = new BaseMediator(request,
			getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator); //$NON-NLS-1$
		return mediator;
	}
}
