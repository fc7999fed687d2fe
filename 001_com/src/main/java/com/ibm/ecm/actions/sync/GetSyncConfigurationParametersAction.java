/*
 * Asks the sync server for its list of configuration parameters and returns them as JSON through a
 * GetSyncConfigurationParametersMediator. Only server availability is checked, with no desktop or
 * repository setting. When the server is unavailable, the response is written with no data and no
 * error. A false result flag or any exception becomes the getConfigurationParameterListFailed
 * error.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.sync.GetSyncConfigurationParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gets the list of sync configuration parameters from the sync server
 * 
 * 
 */
public class GetSyncConfigurationParametersAction extends BaseAction implements Constants, ParamConstants {

	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		// The cast relies on createMediator below returning this mediator type.
		GetSyncConfigurationParametersMediator mediator = (GetSyncConfigurationParametersMediator) getMediator(request);
		
		try {
			
			if (SyncServerUtil.isSyncServerAvailable()) {
				ServiceManager serviceManager = SyncServerUtil.login(request);
	
				JSONObject json = serviceManager.getConfigurationService().listConfigurationParams(SyncServerUtil.getRequestHeaders(request));
				
				// If the response has no "result" key, the null Boolean throws
				// NullPointerException when it is unboxed in the if, and the catch turns that into
				// the same error as a false result.
				Boolean result = (Boolean)json.get("result"); //$NON-NLS-1$
				
				if(result) {
					mediator.setSyncConfigurationParametersJson(json);	
				}
				else {
					Logger.logError(GetSyncConfigurationParametersAction.class, "executeAction", request, "Failed to get the configuration parameters from the sync server.");
					
					// result is false, set the error message
					mediator.addError("error.exception.getConfigurationParameterListFailed"); //$NON-NLS-1$
					setRequestHasErrors(request, true);
				}
				
			}
		} catch (Exception e) {
			Logger.logError(GetSyncConfigurationParametersAction.class, "executeAction", request, "Failed to get the configuration parameters from the sync server.", e); //$NON-NLS-1$
			mediator.addError("error.exception.getConfigurationParameterListFailed"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
	
		// Written whether the call succeeded, failed or was skipped.
		writeJSONMediator(request, response);

	}

	@Override
	protected GetSyncConfigurationParametersMediator createMediator(HttpServletRequest request) {
		return new GetSyncConfigurationParametersMediator(request, getResources(request), request.getLocale());
	}
	
	/**
	 * Checks no request parameters; it returns true unless an error flag is already set on the
	 * request.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		final String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);


		// get the mediator
		getMediator(request);

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

}
