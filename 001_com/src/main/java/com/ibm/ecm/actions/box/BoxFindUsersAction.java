/*
 * Looks up Box enterprise users matching the searchString parameter and returns at most maxResult
 * of them through a BoxFindUsersMediator, or an error message when the lookup fails.
 * validateRequest requires repositoryId, searchString and maxResult. The request parameters are
 * logged at info level at the start of every call.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxUser;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxFindUsersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxFindUsersAction extends BoxBaseAction
{

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String METHOD_NAME = "executeAction";
		Logger.logEntry(this, METHOD_NAME, request);
		logFDC(request, response, null, null);
		String filterTerm = request.getParameter("searchString");		
		int limit = Integer.parseInt(request.getParameter("maxResult"));

		BoxFindUsersMediator mediator = (BoxFindUsersMediator)getMediator(request);
		
		try {			
			BoxConnection connection = getConnection(request);
			Iterator<BoxUser.Info> i = BoxUser.getAllEnterpriseUsers(connection.getConnection(), filterTerm, new String[0]).iterator();
			List<BoxUser.Info> users = new LinkedList<BoxUser.Info>();
			// Copying stops as soon as the list reaches the limit. With maxResult 5 and twelve
			// matches, only the first five in iteration order are returned, and no further entries
			// are read from the iterator.
			while (i.hasNext()) {
				users.add(i.next());				
				if (users.size() == limit) {
					break;
				}
			}		
			mediator.setUsers(users);
		
		} catch (Exception e)
		{
			// A lost connection is handled by isConnectionLost; any other failure logs the
			// parameters, builds error JSON for Box API errors and adds a general error.
			if(!BoxUtil.isConnectionLost(e, mediator)){
				logFDC(request, response, null, METHOD_NAME);
				if (e instanceof BoxAPIException)
				{
					BoxAPIException ex = (BoxAPIException)e;
					getErrorJSON(request, METHOD_NAME, ex);
				}
				mediator.addError("error.exception.general",e.getMessage());
			}
		}

		if (Logger.isDebugLogged())
		{
			String jsonString = mediator.toJSONString();
			Logger.logDebug(this, METHOD_NAME, request, "JSON response: " + jsonString);
		}
		
		writeJSONMediator(request, response);
		
		Logger.logExit(this, METHOD_NAME, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String parameter;
		BaseMediator baseMediator = getMediator(request);

		parameter = request.getParameter("repositoryId");
		if (!validateParam(parameter)) {
			baseMediator.addError("error.parm.null","repositoryId");
			setRequestHasErrors(request, true);
		}		

		parameter = request.getParameter("searchString");
		if (!validateParam(parameter)) {
			baseMediator.addError("error.parm.null","searchString");
			setRequestHasErrors(request, true);
		}		
		
		parameter = request.getParameter("maxResult");
		if (!validateParam(parameter)) {
			baseMediator.addError("error.parm.null","maxResult");
			setRequestHasErrors(request, true);
		}		
		
		// Every missing parameter gets its own error before the combined result is returned.
		return !getRequestHasErrors(request);
	}

	/**
	 * Creates the mediator type that executeAction casts to; unlike the edit action's mediator, it
	 * takes no connection.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) 
	{			
		BaseMediator mediator = new BoxFindUsersMediator(request, getResources(request), request.getLocale ());
		
		return mediator;
	}	
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + request.getParameter("repositoryId"));
		Logger.logInfo(this, methodName, request, "Request Parameter: searchString = " + request.getParameter("searchString"));
		Logger.logInfo(this, methodName, request, "Request Parameter: maxResult = " + request.getParameter("maxResult"));
		
	}	
	
}
