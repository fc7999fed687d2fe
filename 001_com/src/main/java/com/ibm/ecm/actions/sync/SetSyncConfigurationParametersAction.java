/*
 * Forwards a JSON array of configuration parameters to the sync server and returns the server's
 * reply through a SetSyncConfigurationParametersMediator. validateRequest requires a non-blank
 * configParams value. executeBaseAction parses it into ConfigurationParam objects, logs in, sends
 * them with the request's headers, and stores the reply in the mediator only when its result flag
 * is true. createMediator supplies the mediator type that executeBaseAction casts to.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.sync.SetSyncConfigurationParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.common.api.model.ConfigurationParam;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
* Manages the handling of the set configuration parameters request 
*/
public class SetSyncConfigurationParametersAction extends BaseAction implements Constants, ParamConstants {
    
    static final int INTERNAL_BUFFER_SIZE = 4096;
    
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
		SetSyncConfigurationParametersMediator mediator = (SetSyncConfigurationParametersMediator) getMediator(request);
		try {
			String inputJsonString = request.getParameter("configParams");
			// Parsing happens before the availability check, so malformed configParams text is
			// reported as an error even when the sync server is not available.
			JSONArray jsonArray = JSONArray.parse(inputJsonString);
			List<ConfigurationParam> params = ConfigurationParam.parseJSON(jsonArray);
			// When the server is unavailable nothing is sent, and the response carries neither
			// data nor an error.
			if (SyncServerUtil.isSyncServerAvailable()) {
				ServiceManager serviceManager = SyncServerUtil.login(request);
				JSONObject json = serviceManager.getConfigurationService().createConfigurationParams(params, SyncServerUtil.getRequestHeaders(request));
				Boolean result = (Boolean)json.get("result");
				// A true result puts the whole reply in the mediator; a false one leaves the reply
				// out and adds the save-failed error instead.
				if(result) {
					mediator.setSyncConfigurationParametersJson(json);
				} else {
					Logger.logError(SetSyncConfigurationParametersAction.class, methodName, request,
							"Failed to save the configuration parameters from the sync server.");
					mediator.addError("error.exception.setConfigurationParameterListFailed");
				}
				

			}

		} catch (Exception ex) {
			// Parse, login and server failures all end here and flag the request; the response
			// below is written in every case.
			Logger.logError(SetSyncConfigurationParametersAction.class, methodName, request,
					"Failed to save the configuration parameters from the sync server.", ex);
			mediator.addError("error.exception.setConfigurationParameterListFailed");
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
	protected SetSyncConfigurationParametersMediator createMediator(HttpServletRequest request) {
		// executeBaseAction casts the request's mediator to this type, so the two have to match.
		return new SetSyncConfigurationParametersMediator(request, getResources(request), request.getLocale());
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

		BaseMediator baseMediator = getMediator(request);

		String jsonConfigParams = request.getParameter("configParams");
		Logger.logDebug(this, methodName, request, "Request Parameter: configParams = " + jsonConfigParams);

		// A missing or whitespace-only configParams value adds an error and makes the method
		// return false.
		if (jsonConfigParams == null || jsonConfigParams.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "jsonConfigParams");
			setRequestHasErrors(request, true);
		}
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
