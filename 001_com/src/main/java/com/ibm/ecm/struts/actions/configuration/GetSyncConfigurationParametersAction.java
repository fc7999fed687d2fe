/*
 * Fetches the sync server's list of configuration parameters and returns it to the client as JSON.
 * After a view-right check for the sync area, executeBaseAction asks SyncServerUtil whether the
 * sync server is available. If it is, the action logs in to get a ServiceManager and calls the
 * configuration service with the request's headers. A reply whose "result" entry is true is stored
 * whole on the mediator. A false result or any exception is logged, reported with the same error
 * key, and marks the request as having errors.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.mediator.sync.GetSyncConfigurationParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to read configuration parameters from sync server.
 * 
 */
public class GetSyncConfigurationParametersAction extends AbstractAdminConfigurationAction{

	/**
	 * Execute the action
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		GetSyncConfigurationParametersMediator mediator = (GetSyncConfigurationParametersMediator) getMediator(request);

		// Check that the user is allowed to do this
		if (!checkViewRight(request, mediator, "sync")) {
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}
		
		try {
			// When the server is unavailable, nothing is fetched and no error is added, so the
			// response carries neither parameters nor errors.
			if (SyncServerUtil.isSyncServerAvailable()) {
				ServiceManager serviceManager = SyncServerUtil.login(request);
				JSONObject json = serviceManager.getConfigurationService().listConfigurationParams(SyncServerUtil.getRequestHeaders(request));				
				// If "result" is missing, unboxing it in the if throws a NullPointerException; a
				// non-Boolean value fails the cast. Both go to the catch below and are reported
				// the same way as a false result.
				Boolean result = (Boolean)json.get("result");
				if (result){
					mediator.setSyncConfigurationParametersJson(json);
				} else {
					Logger.logError(GetSyncConfigurationParametersAction.class, methodName, request, "Failed to get the configuration parameters from the sync server.");
					mediator.addError("error.exception.getConfigurationParameterListFailed");
					setRequestHasErrors(request, true);
				}
			}
		} catch (Exception ex){
			Logger.logError(GetSyncConfigurationParametersAction.class, methodName, request, "Failed to get the configuration parameters from the sync server.", ex);
			mediator.addError("error.exception.getConfigurationParameterListFailed");
			setRequestHasErrors(request, true);
		}
	
		// Reached on every path after the rights check, whether parameters or an error were set.
		writeJSONMediator(request, response);
	}

	/**
	 * Create the mediator
	 * 
	 * @param request
	 * @return BaseMediator
	 */
	@Override
	protected GetSyncConfigurationParametersMediator createMediator(HttpServletRequest request) {
		// Returns the concrete mediator type, which executeBaseAction casts back after calling
		// getMediator.
		return new GetSyncConfigurationParametersMediator(request, getResources(request), request.getLocale());
	}

	/**
	 * Left empty, so nothing extra is recorded for logFDC.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}
}
