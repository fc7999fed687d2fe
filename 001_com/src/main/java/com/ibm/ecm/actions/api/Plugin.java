/*
 * Prepares the servlet request for each plugin operation before that operation runs. Each static
 * method stores fixed request attributes, such as the action, configuration type or security
 * topic, and then checks that the request carries its required parameters. A failed check does not
 * throw. Instead it builds a BaseMediator holding a localized error and stores it under the
 * "mediator" attribute, where later handling of the same request can read it. The class has no
 * fields, so the methods share nothing except the request object passed to them, and they need no
 * particular calling order.
 */
package com.ibm.ecm.actions.api;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import javax.servlet.http.HttpServletRequest;

public class Plugin {
	
	/**
	 * Set up call parameters for loadPlugin
	 * @param request
	 */
	public static void loadPluginPrepare(HttpServletRequest request){
		String methodName = "loadPluginPrepare";
		Logger.logEntry(Plugin.class, methodName, request);

		// The topic is set before the parameter check, so the attribute is on the request whether
		// or not the check below records an error.
		request.setAttribute("securityTopic", "plugins.plugins");
		
		// check the parameters needed for invoking loadPlugin call
		String[] requiredParameters = { "desktop", "userid", "application", "fileName" };
		// Util.checkRequiredParameters gives back the name of a missing parameter, or null when
		// all are present. Only that one name goes into the error message.
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			// There is no early return here, so the method still logs its exit after storing the
			// error. Callers learn that the check failed only from the "mediator" attribute.
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Plugin.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for uploadPlugin
	 * @param request
	 */
	public static void uploadPluginPrepare(HttpServletRequest request){
		String methodName = "uploadPluginPrepare";
		Logger.logEntry(Plugin.class, methodName, request);

		request.setAttribute("securityTopic", "plugins.plugins");
		
		// Every upload gets the same id and action attributes, whatever the client sent as
		// parameters.
		request.setAttribute("id", "navigator");
		request.setAttribute("action", "uploadPlugin");
		
		// check the parameters needed for invoking uploadPlugin call
		String[] requiredParameters = { "desktop", "fileName" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);		
		if (nullParameterName != null){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		// add application with default value
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
		
		Logger.logExit(Plugin.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for getPlugins
	 * @param request
	 */
	public static void getPluginPrepare(HttpServletRequest request){
		String methodName = "getPluginPrepare";
		Logger.logEntry(Plugin.class, methodName, request);
		
		// check the parameters needed for invoking the getPlugins call
		String[] requiredParameters = { "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Plugin.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for addPlugin
	 * @param request
	 */
	public static void addPluginPrepare(HttpServletRequest request){
		String methodName = "addPluginPrepare";
		Logger.logEntry(Plugin.class, methodName, request);

		// Besides the add to PluginConfig, the update_list attributes name a second target: the
		// "plugins" list of the ApplicationConfig entry with id navigator.
		request.setAttribute("action", "add");
		request.setAttribute("configuration", "PluginConfig");
		request.setAttribute("update_list_type", "plugins");
		request.setAttribute("update_list_id", "navigator");
		request.setAttribute("update_list_configuration", "ApplicationConfig");
		request.setAttribute("securityTopic", "plugins.plugins");
		
		// check the parameters needed for invoking addPlugin call
		String[] requiredParameters = { "id", "userid", "application", "json_post" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		// The id format check runs before the missing-parameter result is acted on. When the id
		// fails, only the id error is stored and the method returns at once. For example, a
		// request with a malformed id and no json_post reports only the id.
		String id = request.getParameter("id");
		if (!Util.checkID(id)){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.id.parameter.notalphanumaric", id);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, methodName, request);
			return;
		}
		// This branch is reached only when the id passed Util.checkID.
		if (nullParameterName != null){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Plugin.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for deletePlugin
	 * @param request
	 */
	public static void deletePluginPrepare(HttpServletRequest request){
		String methodName = "deletePluginPrepare";
		Logger.logEntry(Plugin.class, methodName, request);
		
		// The list deletion runs against the "navigator" id. The plugin to remove is read from the
		// "pluginId" request attribute, not from a parameter, so it must already be on the
		// request.
		request.setAttribute("action", "deleteList");
		request.setAttribute("id", "navigator");
		request.setAttribute("configuration", "PluginConfig");
		request.setAttribute("update_app_configuration_type", "plugins");
		request.setAttribute("securityTopic", "plugins.plugins");
		
		// check the parameters needed for invoking deletePlugin call
		String[] requiredParameters = { "desktop", "userid", "application" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		
		String pluginId = (String) request.getAttribute("pluginId");
		// The single plugin id is wrapped as a one-element JSON array string, so pluginId abc
		// gives ["abc"]. A null attribute becomes ["null"] through string concatenation.
		request.setAttribute("ids", "[\"" + pluginId + "\"]");
		
		if (nullParameterName != null){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Plugin.class, methodName, request);		
	}
	
	/**
	 * Set up call parameters for invokePluginService
	 * @param request
	 */
	public static void invokePluginServicePrepare(HttpServletRequest request){
		String methodName = "invokePluginServicePrepare";
		Logger.logEntry(Plugin.class, methodName, request);
		
		// Both ids are read from request attributes, which hold null when they were never set.
		String pluginId = (String) request.getAttribute("pluginId");
		String actionId = (String) request.getAttribute("actionId");		

		String[] requiredParameters = { "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		
		// This uses the same one-element array form as deletePluginPrepare. It is built before the
		// parameter result is checked, so it is present even when desktop is missing.
		request.setAttribute("ids", "[\"" + pluginId + "\"]");
		
		if (nullParameterName != null){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}		
		
		Logger.logExit(Plugin.class, methodName, request);		
	}
}
