/*
 * Asks the sync server to start its database cleaner and returns the server's reply as JSON.
 * executeBaseAction logs in and calls the sync item service with the request's headers, then
 * checks the reply's result flag. On true the reply goes into the SyncDBCleanerMediator from
 * createMediator; on false, or on any exception, an error is added and the request is marked as
 * failed. validateRequest checks no parameters.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.sync.SyncDBCleanerMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
* Manages the handling of the start sync DB cleaner request 
*/
public class StartSyncDBCleanerAction extends BaseAction implements Constants, ParamConstants {
		    
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.
	 * http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		SyncDBCleanerMediator mediator = (SyncDBCleanerMediator) getMediator(request);
		try {
			// With no sync server available the cleaner is not started, and the response holds
			// neither data nor an error.
			if (SyncServerUtil.isSyncServerAvailable()) {
				ServiceManager serviceManager = SyncServerUtil.login(request);
				JSONObject json = serviceManager.getSyncItemService().startSyncDBCleaner(SyncServerUtil.getRequestHeaders(request));
				Boolean result = (Boolean)json.get("result");
				// On a true result the whole reply becomes the mediator's data.
				if(result) {
					mediator.setSyncDBCleanerJson(json);
				} else {
					Logger.logError(StartSyncDBCleanerAction.class, methodName, request,
							"Failed to start the sync database cleaner from the sync server.");
					mediator.addError("error.exception.startSyncDBCleanerFailed");
					setRequestHasErrors(request, true);					
				}
			}

		} catch (Exception ex) {
			// Login and server call failures are logged with the exception and reported with the
			// same message key as a false result, and the response is still written below.
			Logger.logError(StartSyncDBCleanerAction.class, methodName, request,
					"Failed to start the sync database cleaner from the sync server.", ex);
			mediator.addError("error.exception.startSyncDBCleanerFailed");
			setRequestHasErrors(request, true);
		}

		// Generate the JSON data back to client
		writeJSONMediator(request, response);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.
	 * HttpServletRequest)
	 */
	@Override
	protected SyncDBCleanerMediator createMediator(HttpServletRequest request) {
		// executeBaseAction casts the request's mediator to SyncDBCleanerMediator, so the type
		// created here has to match.
		return new SyncDBCleanerMediator(request, getResources(request), request.getLocale());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// No request parameters are checked, so the return reflects only errors already flagged on
		// the request.
		getMediator(request);
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse, java.lang.Object,
	 * java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}
}
