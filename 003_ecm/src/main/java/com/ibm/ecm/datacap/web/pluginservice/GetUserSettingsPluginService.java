/*
 * Returns a user's saved settings for one application, optionally narrowed to one module.
 * onExecute walks the plugin_repositories map in the session and looks for a connection of type
 * datacapRepoType whose appName repository parameter equals the application request parameter. For
 * the first match it loads the stored text under "UserSettings_<application>_<userId>" through the
 * callbacks. That text is parsed as JSON and returned as {info, data}: info is "ok" with the
 * settings, or "empty" with an empty object. main only prints a few JSONObject results.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCMessage.MessageType;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GetUserSettingsPluginService extends AbstractDatacapService {	
	public static JSONObject resultJSONObject;
	public static PluginLogger logger = DCLoggerManager.getLogger();
	
	public String getId() {
		return "DatacapWebPluginService_getUserSettings";
	}

	@Override
	protected String onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request,
			HttpServletResponse response) throws DatacapException
	{
		String methodName = "onExecute";
		logEntry(methodName);
		if (isDebugEnabled())
			logDebug(getId()+" enter");
		String application = request.getParameter("application");
		String module = request.getParameter("module");
		String userSettings = null;
		
		HttpSession session = request.getSession();
		// plugin_repositories must already be in the session as a map from repository id to
		// connection; keySet is called on it without a null check.
		HashMap connList = (HashMap) session.getAttribute("plugin_repositories");
	    Set appKeySet = connList.keySet();

	    Iterator appItr = appKeySet.iterator();
	    
	    while(appItr.hasNext()) {
	    	final String repositoryId = (String)appItr.next();
	    	connList.get(repositoryId);
	    	DatacapAppConnection appConnection = null;
	    	// A value that is not a DatacapAppConnection is logged and skipped, because
	    	// appConnection stays null and fails the check below.
	    	try{
	    		appConnection = (DatacapAppConnection)connList.get(repositoryId);
	    	}catch(ClassCastException ex) {
	    		logError(methodName, "Throw ClassCastException exception, get default user settings.", ex); 
	    	}
	    	// The type comparison ignores case.
	    	if((appConnection!=null) && (appConnection.getType().equalsIgnoreCase("datacapRepoType"))) {
				 RepositoryConfig repositoryConfig = appConnection.getRepositoryConfig();
				 String appName = null;
					try {
						appName = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "appName");
					} catch (Exception e) {
						logger.logError(this, "onExecute", "RepositoryID: " +getRepositoryId()+", Fail to get repository parameters, cause:" + e.getMessage());				
						DCMessage msg = DCMessage.getDCMessage("DC_GET_REP_PARA_ERROR", MessageType.ERROR, request.getLocale());
						throw new DatacapException(msg,e);
					}				
				 // The break below stops at the first matching repository; HashMap iteration order
				 // is not defined, so with several repositories for the same application, which
				 // one is used is not fixed.
				 if(appName.equals(application)) {
					 String userId = appConnection.getUserId(); 
					 // For application "APT" and user id "user1", the key is
					 // "UserSettings_APT_user1".
					 String key = "UserSettings_" + application + "_" + userId;
					 try{
						 userSettings = callbacks.loadUserConfiguration(key);
					 }
					 catch(Exception e) {
							DCMessage msg = DCMessage.getDCMessage("DC_LOAD_USER_CONFIG_ERROR", MessageType.ERROR, request.getLocale());
							throw new DatacapException(msg,e);
					 }
					 if (isDebugEnabled())
						logDebug(methodName, "called callbacks.loadUserConfiguration key = " + key + ", userProfile = " + userSettings);
					 break;
				 }
	    	}
	    }

		JSONObject obj = new JSONObject();
		JSONObject allUserSettingsObj = null;
		// This branch covers no matching repository, nothing stored, and an empty stored string
		// alike.
		if(userSettings ==null || userSettings.equals("") ){
			obj.put("info", "empty");
			obj.put("data", new JSONObject());
		}
		else {
			try {
				allUserSettingsObj = JSONObject.parse(userSettings);
			} catch (IOException e) {
				DCMessage msg = DCMessage.getDCMessage("DC_JSON_BUILD_ERROR", MessageType.ERROR, request.getLocale());
				throw new DatacapException(msg,e);
			}
			
			// For stored {"verify":{"nextPage":{...}}} and module "verify", data is the verify
			// object. An absent module or an empty module object gives "empty". The module's value
			// must be a JSON object, because of the cast.
			if(module!=null && module.length() > 0) {
				if(allUserSettingsObj.containsKey(module)) {
					JSONObject objOfModule = (JSONObject)allUserSettingsObj.get(module);
					if(objOfModule.isEmpty()) {
						obj.put("info", "empty");
						obj.put("data", new JSONObject());
					}
					else {
						obj.put("info", "ok");
						obj.put("data", allUserSettingsObj.get(module));
					}
				}
				else {
					obj.put("info", "empty");
					obj.put("data", new JSONObject());
				}
			}
			else {
				// Without a module parameter, the whole parsed settings object is returned.
				obj.put("info", "ok");
				obj.put("data", allUserSettingsObj);
			}
		}
		if (isDebugEnabled())
			logDebug(methodName, "GetUserSettingsPluginService result: " + userSettings);
		try {
			// A serialization failure is reported as DC_JSON_SERILIZE_ERROR.
			return obj.serialize();
		} catch (IOException e) {
			DCMessage msg = DCMessage.getDCMessage("DC_JSON_SERILIZE_ERROR", MessageType.ERROR, request.getLocale());
			throw new DatacapException(msg,e);
		}

	}

	/**
	 * Prints whether a new JSONObject is empty, how it serializes, and how an object parsed from
	 * "{}" serializes; the string built at the end is not parsed.
	 */
	public static void main(String[] args) throws Exception {
		GetUserSettingsPluginService gusps = new GetUserSettingsPluginService();
		//test
		JSONObject obj = new JSONObject();
		System.out.println(obj.isEmpty());
		System.out.println(obj.serialize());
		JSONObject objOfModule = JSONObject.parse("{}");
		System.out.println(objOfModule.serialize());
		
		String str = "{\"verify\":\"{\"showSnippet\":{\"showSnippet\":\"true\"},"
				+ "\"nextPage\":{\"nextPage\":\"nextErrorPage\",\"saved\":\"true\"},"
				+ "\"postSubmit\":{\"saved\":\"true\",\"operation\":\"closeAndLaunch\"},"
				+ "\"thumbnail\":{\"saved\":\"false\",\"showThumbnail\":\"\"}}\"}";
	}
}
