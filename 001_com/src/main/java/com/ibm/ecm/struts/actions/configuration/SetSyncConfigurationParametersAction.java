/*
 * Sends administrator-supplied configuration parameters to the sync server. validateRequest, after
 * the superclass check passes, flags a missing or blank configParams parameter. executeBaseAction
 * checks the modify right on the "sync" topic. It parses configParams as a JSON array into
 * ConfigurationParam objects and, when the sync server is available, logs in and submits them
 * through the configuration service. A true "result" in the returned JSON stores that JSON on the
 * mediator; a false result or any exception adds the setConfigurationParameterListFailed error.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.sync.SetSyncConfigurationParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.sync.common.api.model.ConfigurationParam;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class allows administrator to set the configuration parameters on the
 * sync server.
 * 
 */
public class SetSyncConfigurationParametersAction extends AbstractAdminConfigurationAction {
    static final int INTERNAL_BUFFER_SIZE = 4096;

    @Override
    protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        SetSyncConfigurationParametersMediator mediator = (SetSyncConfigurationParametersMediator)getMediator(request);

        // Without the modify right on "sync" the mediator is written back unchanged and nothing is
        // sent.
        if (!checkModifyRight(request, mediator, "sync"))
        {
            writeJSONMediator(request, response);
            Logger.logExit(this, methodName, request);
            return;
        }

        try
        {
            String inputJsonString = request.getParameter("configParams");

            JSONArray jsonArray = JSONArray.parse(inputJsonString);

            // The parsed array is converted to the typed parameter list before any server contact,
            // so malformed input fails in the catch block without logging in.
            List<ConfigurationParam> params = ConfigurationParam.parseJSON(jsonArray);

            // When the sync server is unavailable nothing is sent and no error is added, so the
            // response carries no parameter JSON.
            if (SyncServerUtil.isSyncServerAvailable())
            {
                ServiceManager serviceManager = SyncServerUtil.login(request);
                // The caller's request headers are forwarded along with the parameters.
                JSONObject json = serviceManager.getConfigurationService().createConfigurationParams(params, SyncServerUtil.getRequestHeaders(request));
                Boolean result = (Boolean) json.get("result");
                // A false result adds the error but, unlike the exception path, does not flag the
                // request as having errors.
                if (result) {
                    mediator.setSyncConfigurationParametersJson(json);
                } else {
                    Logger.logError(com.ibm.ecm.actions.sync.GetSyncConfigurationParametersAction.class, "executeAction", request, "Failed to save the configuration parameters from the sync server.");
                    mediator.addError("error.exception.setConfigurationParameterListFailed");
                }
            }
        } catch (Exception ex)
        {
            Logger.logError(com.ibm.ecm.actions.sync.GetSyncConfigurationParametersAction.class, "executeAction", request, "Failed to save the configuration parameters from the sync server.", ex);
            mediator.addError("error.exception.setConfigurationParameterListFailed");
            // Flagging the request here marks the exception path as a failed request in addition
            // to the mediator error.
            setRequestHasErrors(request, true);
        }

        writeJSONMediator(request, response);
    }

    @Override
    protected SetSyncConfigurationParametersMediator createMediator(HttpServletRequest request) {
        return new SetSyncConfigurationParametersMediator(request, getResources(request), request.getLocale());
    }

    /**
     * Checks that the configParams request parameter is present.
     * 
     * @param request
     * @param response
     * @return true if the request has no errors
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        // The configParams check runs only if the superclass validation succeeded; otherwise its
        // errors stand alone.
        if (super.validateRequest(request,response)) {
            BaseMediator baseMediator = getMediator(request);
            String jsonConfigParams = request.getParameter("configParams");
            Logger.logDebug(this, methodName, request, "Request Parameter: configParams = " + jsonConfigParams);
            // Trimming makes a whitespace-only value count as missing, the same as an absent
            // parameter.
            if ( jsonConfigParams == null || jsonConfigParams.trim().length() == 0) {
                baseMediator.addError("error.parm.null", "jsonConfigParams");
                setRequestHasErrors(request, true);
            }
        }

        Logger.logExit(this, methodName, request);
        // The result reflects every error flagged so far, including any set by the superclass.
        return !getRequestHasErrors(request);
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
    {
    }

}
