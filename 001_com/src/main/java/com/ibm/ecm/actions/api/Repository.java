package com.ibm.ecm.actions.api;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Static preparation steps for repository and connection calls. Errors are reported as a
 * BaseMediator stored under "mediator" rather than thrown.
 */
public class Repository
{
	/**
	 * Set up call parameters for addRepository
	 * @param request
	 */
	@SuppressWarnings("unchecked")
	public static void addRepositoryPrepare(HttpServletRequest request) throws IOException {
		String methodName = "addRepositoryPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		request.setAttribute("action", "add");

		// check the parameters needed for invoking addRepository call
		String[] requiredParameters = { "repositoryId", "serverUrl", "objectStoreSymbolicName", "desktop", "userid", "application" };
		// Unlike most steps here, a missing parameter returns at once, because the JSON below is
		// built from these values.
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Repository.class, methodName, request);
			return;
		}

		// Build the repository JSON object, starting with the settings defined for the source repo
		RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request,"p8defaultsettings");
		JSONObject configJSON = sourceRepositoryConfig.toJSON();
		
		// check the input parameters
		String id = request.getParameter("repositoryId");
		String serverUrl = request.getParameter("serverUrl");
		String osSymbolicName = request.getParameter("objectStoreSymbolicName");
		
		// The id is checked after the base config is loaded. An invalid id returns before anything
		// is stored in "json_post_api".
		if (!Util.checkID(id)){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.id.parameter.notalphanumaric", id);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, methodName, request);
			return;
		}

		String protocol = request.getParameter("protocol"); //optional
		String osDisplayName = request.getParameter("objectStoreDisplayName"); //optional
		String displayName = request.getParameter("displayName"); //optional
		Logger.logDebug(Repository.class, methodName, request, "displayName =\"" + displayName + "\"");
		Logger.logDebug(Repository.class, methodName, request, "protocol =\"" + protocol + "\"");
		Logger.logDebug(Repository.class, methodName, request, "objectStoreDislayName =\"" + osDisplayName + "\"");

		// set attributes in the config JSON 
		configJSON.put("type", "p8");
		configJSON.put("serverName", serverUrl);
		configJSON.put("objectStore", osSymbolicName);
		// Optional values fall back as follows: name to the id, protocol to "Navigator", and
		// objectStoreName to the symbolic name.
		configJSON.put("name", displayName == null ? id : displayName );
		configJSON.put("protocol", protocol == null ? "Navigator" : protocol);
		configJSON.put("objectStoreName", osDisplayName == null ? osSymbolicName : osDisplayName);
		
		//Check for optional repository settings and add those into the JSON
		String settings = request.getParameter("settings");
		if (settings!= null) {
			// Malformed settings JSON surfaces as the IOException this method declares.
			JSONObject settingsObject = JSONObject.parse(settings);
			Set keys = settingsObject.keySet();
			//compare the existing keys in the config with the ones in the settings checking for matches
			//Update config settings based on the settings specified in the request.
			for (Object keyObj : keys) {
				String keyStr = (String)keyObj;
				// If the key already exists in the config settings, allow the API to override them				
				if ( (configJSON.get(keyStr) != null) && settingsObject.get(keyStr) != null ) {
					configJSON.put(keyStr,settingsObject.get(keyStr));
				}
			}
		}
		JSONObject repositoryJSON = new JSONObject();
		// The downstream call receives the config nested under "repositoryConfig".
		repositoryJSON.put("repositoryConfig", configJSON);

		request.setAttribute("json_post_api", repositoryJSON.toString());
		Logger.logExit(Repository.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for deleteRepository
	 * @param request
	 */
	public static void deleteRepositoryPrepare(HttpServletRequest request){
		String methodName = "deleteRepositoryPrepare";
		Logger.logEntry(Repository.class, methodName, request);
		
		// Delete uses the "deleteList" action on the "navigator" entry, with "repositories" as the
		// configuration type to update.
		request.setAttribute("action", "deleteList");
		request.setAttribute("id", "navigator");
		request.setAttribute("configuration", "RepositoryConfig");
		request.setAttribute("update_app_configuration_type", "repositories");
		request.setAttribute("securityTopic", "repos.repos");
		
		// check the parameters needed for invoking deleteRepository call
		String[] requiredParameters = { "desktop", "userid", "application" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		
		// repositoryId comes from the request attributes. It is wrapped as a JSON array string
		// with one element, so "os1" gives ["os1"].
		String repositoryId = (String) request.getAttribute("repositoryId");
		request.setAttribute("ids", "[\"" + repositoryId + "\"]");
		
		if (nullParameterName != null){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Repository.class, methodName, request);
	}
	
	
	/**
	 * Set up call parameters for getRepository
	 * @param request
	 */
	public static void getRepositoryPrepare(HttpServletRequest request){
		String methodName = "getRepositoryPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		request.setAttribute("action", "get");
		request.setAttribute("id", "navigator");
		request.setAttribute("configuration", "RepositoryConfig");
		
		// check the parameters needed for invoking getRepository call
		String[] requiredParameters = { "desktop", "userid", "application" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);

		String repositoryId = (String) request.getAttribute("repositoryId");
		// This replaces the "navigator" id set above, so the repository id is what gets passed on.
		// By the servlet rules, setting a null value removes the "id" attribute altogether.
		request.setAttribute("id", repositoryId);
		
		if (nullParameterName != null){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Repository.class, methodName, request);
	}

	/**
	 * Set up call parameters for addConnection
	 * @param request
	 */
	public static void addConnectionPrepare(HttpServletRequest request){
		String methodName = "addConnectionPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		request.setAttribute("action", "add");
		request.setAttribute("configuration", "RepositoryConfig");
		request.setAttribute("update_list_type", "repositories");
		
		// add application with default value
		if (request.getParameter("application") == null) {
			// This is set before the required check, which does not list application.
			request.setAttribute("application", "navigator");
		}
		
		// Adding a connection also names the "repositories" list of the "navigator"
		// ApplicationConfig for update.
		request.setAttribute("update_list_configuration", "ApplicationConfig");
		request.setAttribute("update_list_id", "navigator");
		
		// check the parameters needed for invoking addConnection call
		String[] requiredParameters = { "id", "userid", "json_post", "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
				
		Logger.logExit(Repository.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for updateConnection
	 * @param request
	 */
	public static void updateConnectionPrepare(HttpServletRequest request){
		String methodName = "updateConnectionPrepare";
		Logger.logEntry(Repository.class, methodName, request);
		
		request.setAttribute("action", "update");
		request.setAttribute("configuration", "RepositoryConfig");
		
		// add application with default value
		if (request.getParameter("application") == null) {
			// As in addConnectionPrepare, application is defaulted rather than required.
			request.setAttribute("application", "navigator");
		}
		
		// check the parameters needed for invoking updateConnection call
		String[] requiredParameters = { "id", "userid", "json_post", "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Repository.class, methodName, request);
	}	
}
