/*
 * Sends a new notify URL, taken from the url parameter, to the sync server's repository service
 * and returns the server's JSON reply through a SyncServerNotifyURLMediator. It runs only when the
 * sync server is available; otherwise the response carries neither a result nor an error.
 */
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
 * Action to update the notify URL on the Sync Server
 */
public class UpdateSyncServerNotifyURLAction extends BaseAction implements Constants, ParamConstants {

	static final int INTERNAL_BUFFER_SIZE = 4096;

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		SyncServerNotifyURLMediator mediator = (SyncServerNotifyURLMediator) getMediator(request);

		try {
			// validateRequest checks no parameters, so a missing url reaches the server call as
			// null.
			String urlString = request.getParameter("url");
			if(SyncServerUtil.isSyncServerAvailable()) {
				ServiceManager serviceManager = SyncServerUtil.login(request);
				JSONObject json = serviceManager.getRepositoryService().updateSyncServerURL(urlString, SyncServerUtil.getRequestHeaders(request));			
				// The reply's result flag decides the outcome: true stores the whole reply on the
				// mediator, while false logs and adds an error. Only the catch below also flags
				// the request.
				Boolean result = (Boolean) json.get("result");
				if (result)
					mediator.setResultJson(json);
				else
				{
					Logger.logError(UpdateSyncServerNotifyURLAction.class, methodName, request,
							"Failed to save the configuration parameters from the sync server.");
					mediator.addError("error.exception.setConfigurationParameterListFailed");					
				}
			}
		} catch (Exception ex) {
			Logger.logError(UpdateSyncServerNotifyURLAction.class, methodName, request,
					"Failed to save the configuration parameters from the sync server.", ex);
			mediator.addError("error.exception.setConfigurationParameterListFailed");
			setRequestHasErrors(request, true);
		}

		writeJSONMediator(request, response);
	}

	@Override
	protected SyncServerNotifyURLMediator createMediator(HttpServletRequest request) {
		// executeBaseAction casts the mediator to this type, so it must be created here.
		return new SyncServerNotifyURLMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// Only obtains the mediator, and passes unless the request was already flagged.
		getMediator(request);

		Logger.logExit(this, methodName, request);		
		return !getRequestHasErrors(request);
	}

}
