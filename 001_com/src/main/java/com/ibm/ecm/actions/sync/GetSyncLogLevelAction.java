/*
 * Fetches the log_level parameter from the sync server's configuration service and returns it to
 * the client as JSON through a GetSyncConfigurationParametersMediator. When the sync server is
 * unavailable no call is made, and the mediator is written with neither parameters nor errors. A
 * false result flag or any exception adds the same error key and marks the request as having
 * errors. The mediator is written in every case. validateRequest only obtains the mediator and
 * fails if errors were already flagged.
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
 * Action class to retrieve the log level value from the sync server
 */
public class GetSyncLogLevelAction extends BaseAction implements Constants,
		ParamConstants {
	/**
	 * {@inheritDoc}
	 */
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";		
		Logger.logEntry(this, methodName, request);

		// The cast holds because createMediator returns this type.
		GetSyncConfigurationParametersMediator mediator = (GetSyncConfigurationParametersMediator) getMediator(request);
		// make a call to the sync server's configuration service
		// to get the log level parameter
		try {
			if(SyncServerUtil.isSyncServerAvailable()){
				// The service manager is obtained for each request, so every call logs in before
				// querying.
				ServiceManager serviceManager = SyncServerUtil.login(request);
				JSONObject json = serviceManager.getConfigurationService()
						.getConfigurationParam("log_level", SyncServerUtil.getRequestHeaders(request));
				// A missing result entry unboxes null and throws a NullPointerException, which the
				// catch below reports like any other failure.
				Boolean result = (Boolean) json.get("result");
				if (result) {
					mediator.setSyncConfigurationParametersJson(json);
				} else {
					Logger.logError(GetSyncConfigurationParametersAction.class,
							"executeAction", request,
							"Failed to get the configuration parameters from the sync server.");
					mediator.addError("error.exception.getConfigurationParameterListFailed");
					setRequestHasErrors(request, true);
				}
			}
		} catch (Exception ex) {
			Logger.logError(GetSyncConfigurationParametersAction.class,
					"executeAction", request,
					"Failed to get the configuration parameters from the sync server.", ex);
			mediator.addError("error.exception.getConfigurationParameterListFailed");
			setRequestHasErrors(request, true);
		}
		// write the mediator back as JSON
		writeJSONMediator(request, response);
	}

	/**
	 * {@inheritDoc}
	 */
	protected GetSyncConfigurationParametersMediator createMediator(
			HttpServletRequest request) {
		return new GetSyncConfigurationParametersMediator(request, getResources(request), request.getLocale());
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		// Called for its effect of obtaining this request's mediator; the returned value is not
		// needed here.
		getMediator(request);

		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// no activity
	}

}
