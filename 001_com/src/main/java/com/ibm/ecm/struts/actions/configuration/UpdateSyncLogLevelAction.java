/*
 * Sets the sync server's log level from the syncLogLevel request parameter. validateRequest first
 * requires the parameter to be present and numeric. executeBaseAction then clamps it to 1..4,
 * wraps it as the log_level configuration parameter and, when the sync server is available, logs
 * in and creates that parameter there. The result JSON or an error goes into the mediator, which
 * is written as JSON at the end.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.sync.SetSyncConfigurationParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.sync.common.api.model.ConfigurationParam;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saves the log level configuration parameter for the sync server.
 */
public class UpdateSyncLogLevelAction extends AbstractAdminConfigurationAction implements Constants,
ParamConstants {

	/**
	 * Internal buffer size.
	 */
	@SuppressWarnings("unused")
	final static int INTERNAL_BUFFER_SIZE = 4096;

    @Override
    protected void executeBaseAction(
		HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		final String methodName = "executeAction";    
		Logger.logEntry(this, "executeAction", request);
		SetSyncConfigurationParametersMediator mediator = (SetSyncConfigurationParametersMediator)getMediator(request);
		try 
		{

			String logLevel = request.getParameter("syncLogLevel");
			
			// Clamp the log level to the range 1..4
			int logLevelInt= Integer.parseInt(logLevel);
			// Out-of-range values are pulled to the nearest end, so 0 or -3 become 1 and 7 becomes
			// 4.
			if(logLevelInt < 1 )
			{
				logLevelInt= 1;
				
			}else if(logLevelInt > 4 )
			{
				logLevelInt= 4;
			}
			List<ConfigurationParam> logLevelParamList = new ArrayList<ConfigurationParam>();
			
			ConfigurationParam  logLevelParam =  new ConfigurationParam(); 
			logLevelParam.setId("log_level");
			// The level is sent as its decimal text, so 3 becomes "3".
			logLevelParam.setAttributes(logLevelInt+"");
			logLevelParamList.add(logLevelParam);		
			
			// When the sync server is not available, nothing is sent, and the mediator is written
			// with neither a result nor an error.
			if (SyncServerUtil.isSyncServerAvailable()) 
			{
				ServiceManager serviceManager = SyncServerUtil.login(request);
				
				//Save Configuration Parameters to the Sync Server
				JSONObject json = serviceManager.getConfigurationService().createConfigurationParams(logLevelParamList, SyncServerUtil.getRequestHeaders(request));  			
				// A missing result entry makes the unboxing below throw, which the catch reports
				// as the same save failure. A false result adds the error without marking the
				// request as having errors, unlike the catch.
				Boolean result = (Boolean) json.get("result"); 
				if(result) 
				{
					mediator.setSyncConfigurationParametersJson(json);	    
				}else 
				{ 
					Logger.logError(UpdateSyncLogLevelAction.class, methodName, request,
							"Failed to save the configuration parameters from the sync server.");
					mediator.addError("error.exception.setConfigurationParameterListFailed");
				}
			}

		}catch (Exception ex)
		{
			Logger.logError(UpdateSyncLogLevelAction.class, methodName, request,
					"Failed to save the configuration parameters from the sync server.", ex);
			mediator.addError("error.exception.setConfigurationParameterListFailed");
			setRequestHasErrors(request, true);		
		}
		writeJSONMediator(request, response);	    
	}

    @Override
    protected SetSyncConfigurationParametersMediator createMediator(HttpServletRequest request) {
		return new SetSyncConfigurationParametersMediator(request, getResources(request), request.getLocale());
	}
	

    @Override
	protected boolean validateRequest(HttpServletRequest request,HttpServletResponse response) {
	    // The base checks run first, and if they fail none of the checks below run.
	    boolean valid = super.validateRequest(request, response);
		if (!valid) 
			return false;
	    
		final String methodName = "validateRequest";
	    Logger.logEntry(this, methodName, request);
	    
	    BaseMediator baseMediator = getMediator(request);	    
	    
	    String logLevel = request.getParameter("syncLogLevel");
	    
	    // A null value adds the null error and then also fails the parse below, so two errors are
	    // recorded.
	    if (logLevel == null) 
	    {
	    	baseMediator.addError("error.parm.null", "syncLogLevel");
		    setRequestHasErrors(request, true);
	    }
	    try{
	    	Integer.parseInt(logLevel);
	    }catch(Exception e)
	    {
	    	baseMediator.addError("error.id.parameter.notnumeric", "syncLogLevel");
		    setRequestHasErrors(request, true);
	    }
	    
		Logger.logExit(this, methodName, request);
		
		// The answer comes from the request's error flag rather than a local result.
		return !getRequestHasErrors(request);
	}
    


    /**
     * No first-failure data is recorded for this action.
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) 
    {
    }
    
}
