/*
 * Replaces the redaction reasons stored in an application's settings with a JSON array posted by
 * the admin client. It first checks modify rights for the securityTopic parameter, and on failure
 * it writes the mediator and stops before reading any input. Otherwise the array comes from
 * json_post or the request body, is stored through SettingsConfig, saved, and evicted from the
 * configuration cache. Outcomes go back through the ConfigurationMediator that createMediator
 * builds.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateRedactionReasonsDataAction extends AbstractAdminConfigurationAction implements Constants, ParamConstants {
	
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "+
       "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "+
       "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "+
       "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "+
       "US Government Users Restricted Rights Use, duplication or disclosure restricted by "+
       "GSA ADP Schedule Contract with IBM Corporation";
	
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);
		ConfigurationMediator configMediator = (ConfigurationMediator)this.getMediator(request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String appName = request.getParameter("application");
		String securityTopic = request.getParameter("securityTopic");
		boolean isJSONModel = false;
		try {
			// Only "true" in any case sets the flag; a missing parameter leaves it false.
			isJSONModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e) {
			//do nothing
		}
		// The rights check runs before the body is read, so a refused request never parses or
		// saves anything; whatever the mediator holds is returned.
		if (!checkModifyRight(request, configMediator, securityTopic)) {
			this.writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}
		try {
			String jsonData = request.getParameter("json_post");
			if (jsonData == null)
				jsonData = readJSON(request);
			if (jsonData == null) {
            	configMediator.addError("error.parm.null" ,"json_post");
            	setRequestHasErrors(request,true);
			} else {
				// The cast requires a top-level array: a JSON object here throws
				// ClassCastException, which the catch below reports as a general error.
				JSONArray redactionReasonsDataArray = (JSONArray) JSONArray.parse(jsonData);
				Logger.logDebug(this, methodName, request, "redactionReasonsDataArray: " + redactionReasonsDataArray);
				// An empty array such as "[]" has size 0, so nothing is saved and the stored
				// reasons stay as they were.
				if( redactionReasonsDataArray != null && redactionReasonsDataArray.size() > 0  ) { 
					SettingsConfig settingsConfig =  configInterface.getSettingsConfig(appName);
					settingsConfig.setRedactionReasons(redactionReasonsDataArray);
					settingsConfig.save();
					// The settings are evicted after saving so that later reads reload the stored
					// list.
					configInterface.removeConfigurationFromCache(settingsConfig);
		
				} else {
					Logger.logDebug(this, methodName, request, "Redaction reason array is null or empty" );
				}
				// This message is added even when the array was null or empty and nothing was
				// saved.
				configMediator.addMessage("changeconfiguration.successful");
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			configMediator.addError("error.exception.general", e.getMessage());
		}
		// The mediator is written on both the success and the error path.
		this.writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Left empty, so no extra diagnostic data is recorded for this action.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {		
	}
	
	protected BaseMediator createMediator(HttpServletRequest request) {
		ConfigurationMediator baseMediator = new ConfigurationMediator(request, this.getResources(request),
				request.getLocale());
	    // Storing the mediator under "mediator" makes it reachable from the request as well as
	    // through the return value.
	    request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	
}
