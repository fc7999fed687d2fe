package com.ibm.ecm.actions.api;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * This action class prepares requests for getting, setting and deleting the Daeja settings
 * 
 */

public class DaejaSettings {	
	/**
	 * Retrieve and prepare the attributes required to get daeja settings
	 * 
	 * @param request
	 *            The request.
	 * @throws IOException
	 */
	public static void getDaejaSettingsPrepare(HttpServletRequest request) throws IOException {
		final String METHODNAME = "getDaejaSettingsPrepare";
		Logger.logEntry(Plugin.class, METHODNAME, request);
		// Set the parameters used for the mediator
		request.setAttribute("action", "get");
		request.setAttribute("configuration", "ViewOneConfig");
		request.setAttribute("id", "default");
		request.setAttribute("action_API", "getAdditionalSettings");

		// Check required parameters
		String[] requiredParams = { "userid", "desktop", "application" };
		// A non-null result names a missing parameter. It is reported through a mediator stored as
		// the "mediator" request attribute, and preparation stops there.
		String requiredParam = Util.checkRequiredParameters(request, requiredParams);
		if (requiredParam != null) {
			// Required parameter missing
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.required.parameter.missing", requiredParam);
			request.setAttribute("mediator", mediator);
			return;
		}
		Logger.logExit(Plugin.class, METHODNAME, request);
	}
	
	/**
	 * Set daeja virtual additional settings
	 *
	 * @param request
	 *            The request.
	 * @throws IOException
	 */
	public static void setDaejaVirtualAdditionalSettingsPrepare(HttpServletRequest request) throws IOException {
		final String METHODNAME = "setDaejaVirtualAdditionalSettingsPrepare";
		Logger.logEntry(Plugin.class, METHODNAME, request);
		// Set the parameters used for the mediator
		request.setAttribute("action", "update");
		request.setAttribute("configuration", "ViewOneConfig");
		request.setAttribute("id", "default");
		request.setAttribute("action_API", "updateAdditionalSettings");

		// Check required parameters
		String[] requiredParams = { "userid", "desktop", "application", "additionalSettingName",
				"additionalSettingValue" };
		String requiredParam = Util.checkRequiredParameters(request, requiredParams);
		if (requiredParam != null) {
			// Required parameter missing
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.required.parameter.missing", requiredParam);
			request.setAttribute("mediator", mediator);
			return;
		}

		String additionalSettingName = Util.getParamFromRequest(request, "additionalSettingName");
		// The name is checked before the value, so when both fail Util.checkPath only the name is
		// reported.
		if (Util.checkPath(additionalSettingName) == false) {
			// Parameter invalid
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.id.parameter.paraminvalid", additionalSettingName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, METHODNAME, request);
			return;
		}
		
		String additionalSettingValue = Util.getParamFromRequest(request, "additionalSettingValue");
		// The rejected value itself is echoed back as the argument of the error message.
		if (Util.checkPath(additionalSettingValue) == false) {
			// Parameter invalid
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.id.parameter.paraminvalid", additionalSettingValue);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, METHODNAME, request);
			return;
		}
		
		Logger.logExit(Plugin.class, METHODNAME, request);
	}
	
	/**
	 * Retrieve and prepare the attributes required to set viewOne settings
	 * 
	 * @param request
	 *            The request.
	 * @throws IOException
	 */
	public static void setViewOneConfigPrepare(HttpServletRequest request) throws IOException {
		final String METHODNAME = "setViewOneConfigPrepare";
		Logger.logEntry(Plugin.class, METHODNAME, request);

		// Set the parameters used for the mediator
		request.setAttribute("action", "update");
		request.setAttribute("configuration", "ViewOneConfig");
		request.setAttribute("id", "default");
		request.setAttribute("action_API", "updateViewOneSettings");

		// Check required parameters
		String[] requiredParams = { "desktop", "value" };
		// The helper reports a missing parameter through the mediator. When all are present, it
		// defaults "application" to navigator.
		checkRequiredParameters(request, requiredParams);
	}
	
	/**
	 * Retrieve and prepare the attributes required to delete viewOne settings
	 * 
	 * @param request
	 *            The request.
	 * @throws IOException
	 */
	public static void deleteViewOneConfigPrepare(HttpServletRequest request) throws IOException {
		final String METHODNAME = "deleteViewOneConfigPrepare";
		Logger.logEntry(Plugin.class, METHODNAME, request);

		// Set the parameters used for the mediator
		request.setAttribute("action", "update");
		request.setAttribute("configuration", "ViewOneConfig");
		request.setAttribute("id", "default");
		request.setAttribute("action_API", "deleteViewOneSettings");

		// Check required parameters
		String[] requiredParams = { "desktop", "name" };
		// The same helper applies here: a missing desktop or name is reported, otherwise
		// application may be defaulted.
		checkRequiredParameters(request, requiredParams);
	}
	
	/**
	 * Retrieve and prepare the attributes required to get viewOne settings
	 * 
	 * @param request
	 *            The request.
	 * @throws IOException
	 */
	public static void getViewOneConfigPrepare(HttpServletRequest request) throws IOException {
		final String METHODNAME = "getViewOneConfigPrepare";
		Logger.logEntry(Plugin.class, METHODNAME, request);
		// Set the parameters used for the mediator
		request.setAttribute("action", "get");
		request.setAttribute("configuration", "ViewOneConfig");
		request.setAttribute("id", "default");
		request.setAttribute("action_API", "getViewOneSettings");

		// Check required parameters
		String[] requiredParams = { "desktop" };

		String requiredParam = Util.checkRequiredParameters(request, requiredParams);
		if (requiredParam != null) {
			// Required parameter missing
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.required.parameter.missing", requiredParam);
			request.setAttribute("mediator", mediator);
			return;
		}
		// This default is reached only after the required parameters pass. It is written as an
		// attribute, while a supplied value stays a request parameter, so consumers must check
		// both places.
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
		Logger.logExit(Plugin.class, METHODNAME, request);
	}
	
	/**
	 * Delete the daeja virtual additional settings
	 * 
	 * @param request
	 *            The request.
	 * @throws IOException
	 */
	public static void deleteDaejaVirtualAdditionalSettingsPrepare(HttpServletRequest request) throws IOException {
		final String METHODNAME = "deleteDaejaVirtualAdditionalSettingsPrepare";
		Logger.logEntry(Plugin.class, METHODNAME, request);
		// Set the parameters used for the mediator
		request.setAttribute("action", "update");
		request.setAttribute("configuration", "ViewOneConfig");
		request.setAttribute("id", "default");
		request.setAttribute("action_API", "deleteAdditionalSettings");

		// Check required parameters
		String[] requiredParams = { "userid", "desktop", "application", "additionalSettingName" };
		String requiredParam = Util.checkRequiredParameters(request, requiredParams);
		if (requiredParam != null) {
			// Required parameter missing
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.required.parameter.missing", requiredParam);
			request.setAttribute("mediator", mediator);
			return;
		}
		String additionalSettingName = Util.getParamFromRequest(request, "additionalSettingName");
		// Delete takes no setting value, so only the name goes through Util.checkPath.
		if (Util.checkPath(additionalSettingName) == false) {
			// Parameter invalid
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.id.parameter.paraminvalid", additionalSettingName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, METHODNAME, request);
			return;
		}
		Logger.logExit(Plugin.class, METHODNAME, request);
	}
	
	/*
	 *  check required params and set the default application
	 */
	public static void checkRequiredParameters(HttpServletRequest request, String[] requiredParams) {
		// The first missing parameter found is stored as an error on a new mediator, and the
		// method returns without touching "application".
		String requiredParam = Util.checkRequiredParameters(request, requiredParams);
		if (requiredParam != null) {
			// Required parameter missing
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request),
					request.getLocale());
			mediator.addError("error.required.parameter.missing", requiredParam);
			request.setAttribute("mediator", mediator);
			return;
		}
		// This runs only when every required parameter is present, so an error return never
		// carries the navigator default.
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
	}
}
