/*
 * Reports the privileges of a CMIS repository as a JSON mediator. When the repository's product
 * name contains a particular product string, the add-content and add-item privileges are turned
 * off; no request parameter is required.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISGetPrivilegesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMISGetPrivilegesAction extends CMISBaseAction
{

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		CMISGetPrivilegesMediator getPrivilegesMediator =
			new CMISGetPrivilegesMediator(request, getResources(request), request.getLocale());

		request.setAttribute("mediator", getPrivilegesMediator);
		return getPrivilegesMediator;
	
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) 
	{
		return true;
	}

	
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		
	}

	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	       
		String methodName = "executeBaseAction";
			
		request.getParameter("repositoryId");
		
		request.getParameter("desktop");

		P8Connection connection = null;

		CMISGetPrivilegesMediator getPrivilegesMediator = (CMISGetPrivilegesMediator)getMediator(request);
		boolean doODWorkaround = false;
		
		// indexOf returns -1 when the text is absent, so for every other repository the two
		// privileges stay at the mediator's defaults.
		doODWorkaround = cmisSession.getRepositoryInfo().getProductName().indexOf("Content Manager OnDemand") != -1;
		if(doODWorkaround)
		{
			getPrivilegesMediator.setAddContentPriviledge(false);
			getPrivilegesMediator.setAddItemPriviledge(false);
		}
		
		try
		{
		    writeJSONMediator(request, response);
		}
		catch(Exception e)
		{
			// If writing the JSON fails, the error is added to the mediator and the write is tried
			// once more; an exception from that second write propagates to the caller.
			Logger.logError(this, methodName, request, e);
		    getPrivilegesMediator.addError("error.exception.general", e.getMessage()); 
		    writeJSONMediator(request, response);
		} 
		
	}

}
