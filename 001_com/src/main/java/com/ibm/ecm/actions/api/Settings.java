/*
 * Prepares requests for settings and admin-user operations on SettingsConfig. Each operation
 * method stores an action name and the "SettingsConfig" configuration attribute, then validates
 * parameters. Errors are recorded, not thrown: a localized BaseMediator goes into the "mediator"
 * request attribute. The three settings-config methods delegate to checkRequiredParameters, which
 * also defaults "application" to navigator. The admin-user methods run the same check inline. All
 * but getAdminUsersPrepare set the application default before the check, while
 * getAdminUsersPrepare requires it. The add, delete and update methods then test every adminUser
 * value with Util.checkUserName and stop at the first failure.
 */
package com.ibm.ecm.actions.api;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class Settings {
	
	/**
	 * Set up call parameters for updateSettingsConfig
	 * @param request
	 */
	public static void updateSettingsConfigPrepare(HttpServletRequest request) throws IOException {
		String methodName = "updateSettingsConfigPrepare";
		Logger.logEntry(Plugin.class, methodName, request);

		request.setAttribute("action", "updateSettingsConfig");
		request.setAttribute("configuration", "SettingsConfig");
		
		// check the parameters needed for invoking updateSettingsConfig call
		String[] requiredParameters = { "desktop", "value" };
		// Unlike the delete and get variants, this action also needs the value parameter. The
		// helper returns nothing, so the outcome reaches the caller only through request
		// attributes: either a stored mediator error or the application default.
		checkRequiredParameters(request, requiredParameters);
	}
	
		
	/**
	 * Set up call parameters for deleteSettingsConfig
	 * @param request
	 */
	public static void deleteSettingsConfigPrepare(HttpServletRequest request) throws IOException {
		String methodName = "deleteSettingsConfigPrepare";
		Logger.logEntry(Plugin.class, methodName, request);
		
		// The delete and get settings actions differ only in the action name and both require just
		// the desktop.
		request.setAttribute("action", "deleteSettingsConfig");
		request.setAttribute("configuration", "SettingsConfig");
		
		String[] requiredParameters = { "desktop" };
		checkRequiredParameters(request, requiredParameters);

	}
	
	/**
	 * Set up call parameters for getSettingsConfig
	 * @param request
	 */
	public static void getSettingsConfigPrepare(HttpServletRequest request) throws IOException {
		String methodName = "getSettingsConfigPrepare";
		Logger.logEntry(Plugin.class, methodName, request);
		
		request.setAttribute("action", "getSettingsConfig");
		request.setAttribute("configuration", "SettingsConfig");
		
		String[] requiredParameters = { "desktop" };
		checkRequiredParameters(request, requiredParameters);
		
	}
	
	/**
	 * Set up call parameters for addAdminUsers
	 * @param request
	 */
	public static void addAdminUsersPrepare(HttpServletRequest request) throws IOException {
		String methodName = "addAdminUsersPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		request.setAttribute("action", "addAdminUsers");
		request.setAttribute("configuration", "SettingsConfig");
		
		// add application with default value
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
		
		// check the parameters needed for invoking addAdminUsers call
		String[] requiredParameters = { "adminUser", "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			// Returning here skips the user-name loop, so names are validated only when both
			// required parameters are present.
			Logger.logExit(Repository.class, methodName, request);
			return;
		}
		
		// validate user name
		String[] adminUsers = Util.getParamValuesFromRequest(request, "adminUser");
		for(String username : adminUsers){
			if (!Util.checkUserName(username)){
				BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
				mediator.addError("error.id.parameter.usernameinvalid", username);
				request.setAttribute("mediator", mediator);
				Logger.logExit(Desktop.class, methodName, request);
				return;
			}
		}	
				
		Logger.logExit(Repository.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for deleteAdminUsers
	 * @param request
	 */
	public static void deleteAdminUsersPrepare(HttpServletRequest request) throws IOException {
		String methodName = "deleteAdminUsersPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		// The deletion runs the same defaulting, required check and user-name loop in the same
		// order as addAdminUsersPrepare; only the action name differs.
		request.setAttribute("action", "deleteAdminUsers");
		request.setAttribute("configuration", "SettingsConfig");
		
		// add application with default value
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
		
		// check the parameters needed for invoking deleteAdminUsers call
		String[] requiredParameters = { "adminUser", "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Repository.class, methodName, request);
			return;
		}
		
		// validate user name
		String[] adminUsers = Util.getParamValuesFromRequest(request, "adminUser");
		// As in the add case, the first invalid name ends the method and later names are not
		// checked.
		for(String username : adminUsers){
			if (!Util.checkUserName(username)){
				BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
				mediator.addError("error.id.parameter.usernameinvalid", username);
				request.setAttribute("mediator", mediator);
				Logger.logExit(Desktop.class, methodName, request);
				return;
			}
		}
		
		Logger.logExit(Repository.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for updateAdminUsers
	 * @param request
	 */
	public static void updateAdminUsersPrepare(HttpServletRequest request) throws IOException {
		String methodName = "updateAdminUsersPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		// The update applies the same three steps again, so a change to the validation rules has
		// to be made in all three admin-user methods.
		request.setAttribute("action", "updateAdminUsers");
		request.setAttribute("configuration", "SettingsConfig");
		
		// add application with default value
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
		
		// check the parameters needed for invoking updateAdminUsers call
		String[] requiredParameters = { "adminUser", "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Repository.class, methodName, request);
			return;
		}
		
		// validate user name
		String[] adminUsers = Util.getParamValuesFromRequest(request, "adminUser");
		for(String username : adminUsers){
			if (!Util.checkUserName(username)){
				BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
				mediator.addError("error.id.parameter.usernameinvalid", username);
				request.setAttribute("mediator", mediator);
				Logger.logExit(Desktop.class, methodName, request);
				return;
			}
		}
		
		Logger.logExit(Repository.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for getAdminUsers
	 * @param request
	 */
	public static void getAdminUsersPrepare(HttpServletRequest request) throws IOException {
		String methodName = "getAdminUsersPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		request.setAttribute("action", "getAdminUsers");
		request.setAttribute("configuration", "SettingsConfig");
		
		// check the parameters needed for invoking getAdminUsers call
		String[] requiredParameters = { "desktop", "application" };
		// Here "application" is required rather than defaulted, so a request without it gets the
		// missing-parameter error.
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Repository.class, methodName, request);
			return;
		}
		
		Logger.logExit(Repository.class, methodName, request);
	}
	
	/**
	 * This helper is shared by the settings-config methods. On a missing parameter it stores the
	 * error and returns before the default, so the "application" attribute is added only when
	 * every required parameter is present.
	 */
	public static void checkRequiredParameters(HttpServletRequest request, String[] requiredParameters){
		// check the given required parameters
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			return;
		}
				
		// add application with default value
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}		
	}	
}
