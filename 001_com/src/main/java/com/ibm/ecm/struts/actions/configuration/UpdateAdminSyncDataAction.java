/*
 * Saves an application's sync settings from JSON sent by the admin client. executeBaseAction reads
 * the JSON from the json_post parameter or, failing that, from the request body. It applies the
 * "syncConfig" object to the application's SyncConfig, saves it, drops it from the configuration
 * cache and reports the outcome through a ConfigurationMediator written back as JSON.
 * createMediator builds the mediator that executeBaseAction casts from getMediator, so both must
 * use ConfigurationMediator.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SyncConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateAdminSyncDataAction extends AbstractAdminConfigurationAction implements Constants, ParamConstants {
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "+
	       "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "+
	       "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "+
	       "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "+
	       "US Government Users Restricted Rights Use, duplication or disclosure restricted by "+
	       "GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * The steps run in a fixed order: parse, load, apply, save, evict from cache. Any exception
	 * along the way becomes a general error carrying the exception message.
	 */
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		ConfigurationMediator configMediator = (ConfigurationMediator)this.getMediator(request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String appName = request.getParameter("application");		
		boolean isJSONModel = false;
		try {
			// parseBoolean returns true only for "true" in any case, so a missing parameter or any
			// other value leaves the flag false.
			isJSONModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e) {
			//do nothing
		}
		try {
			String jsonData = request.getParameter("json_post");
			// The json_post parameter takes priority, and the request body is read only when that
			// parameter is absent.
			if (jsonData == null)
				jsonData = readJSON(request);
			// Null from both sources flags the request as failed, and no configuration is touched.
			if (jsonData == null) {
            	configMediator.addError("error.parm.null" ,"json_post");
            	setRequestHasErrors(request,true);
 			} else {
	            com.ibm.json.java.JSONObject jsonObject = (com.ibm.json.java.JSONObject)com.ibm.json.java.JSONObject.parse(jsonData);
	            ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);
	            SyncConfig config = appConfig.getSyncConfig();
	            // If the body has no "syncConfig" key, null is passed to setValues.
	            config.setValues((com.ibm.json.java.JSONObject)jsonObject.get("syncConfig"), false, isJSONModel);
	            config.save();
	            // Eviction comes after save so that later reads pick up the stored values instead
	            // of a cached copy.
	            configInterface.removeConfigurationFromCache(config);
	            configMediator.addMessage("changeconfiguration.successful");
 			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			configMediator.addError("error.exception.general", e.getMessage());
		}
		
		// The mediator is written on every path, so the client always gets either the success
		// message or the error.
		this.writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	

	protected BaseMediator createMediator(HttpServletRequest request) {
		ConfigurationMediator baseMediator = new ConfigurationMediator(request, this.getResources(request),
				request.getLocale());
	    // The mediator is stored under the "mediator" request attribute as well as returned.
	    request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	/**
	 * Left empty, so this action records no extra diagnostic data.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {	
	}
}
