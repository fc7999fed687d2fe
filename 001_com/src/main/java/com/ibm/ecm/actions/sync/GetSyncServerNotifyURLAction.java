package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.sync.SyncServerNotifyURLMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to retrieve the sync server URL
 */
public class GetSyncServerNotifyURLAction extends BaseAction implements Constants, ParamConstants
{

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get the mediator
		SyncServerNotifyURLMediator mediator = (SyncServerNotifyURLMediator)getMediator(request);

		try 
		{
			// When the sync server is unavailable nothing is fetched and no error is added, so the
			// client gets an empty mediator rather than a failure.
			if(SyncServerUtil.isSyncServerAvailable()) 
			{
				// get a reference to the Sync Server service manager for the current user
				ServiceManager serviceManager = SyncServerUtil.login(request);

				// Get the sync server URL from the sync server repository service
				JSONObject json = serviceManager.getRepositoryService().getSyncServerURL(SyncServerUtil.getRequestHeaders(request));
	
				// The URL call and this flag lookup are inside the try, so any exception they
				// raise is reported with the same message key as a false result.
				Boolean result = (Boolean)json.get("result");
				
				if(result) {
					mediator.setResultJson(json);
				}
				else {
				       Logger.logError(GetSyncServerNotifyURLAction.class, methodName, request, "Failed to get the configuration parameters from the sync server.");
				       mediator.addError("error.exception.getConfigurationParameterListFailed");
				       setRequestHasErrors(request, true);
				}
			}
		} 
		catch (Exception ex) 
		{
			Logger.logError(GetSyncServerNotifyURLAction.class, methodName, request, "Failed to get the configuration parameters from the sync server.", ex);
			mediator.addError("error.exception.getConfigurationParameterListFailed");
			setRequestHasErrors(request, true);
		}

		// Runs on every path (success, false result, exception or unavailable server), so the
		// client always receives a JSON reply.
		writeJSONMediator(request, response);
	}



	/**
	 * Create the mediator for the request.
	 * 
	 * @param request HTTP request
	 * @return the mediator
	 */
	@Override
	protected SyncServerNotifyURLMediator createMediator(HttpServletRequest request) {
		
		return new SyncServerNotifyURLMediator(request,
				getResources(request),
				request.getLocale());
	}

	/**
	 * Validate the request
	 * 
	 * @param request HTTP request
	 * @return true if valid
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// Only makes sure the mediator exists; no parameters are checked, so validity depends on
		// errors already flagged on the request.
		getMediator(request);

		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);
	}

	
	/**
	 * Left empty, so this action logs nothing through logFDC.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName
			) {
	}  

}
