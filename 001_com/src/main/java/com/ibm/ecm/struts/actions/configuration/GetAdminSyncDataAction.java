/*
 * Returns the synchronization settings of one application configuration to the client as JSON.
 * executeBaseAction reads the application name from the "application" parameter, looks up that
 * ApplicationConfig through the request's config interface, and stores its sync config on the
 * mediator that createMediator builds. Any exception is logged and added to the same mediator as a
 * general error instead of escaping. On both paths the mediator is written out as JSON before exit
 * is logged.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.AdminSyncDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to generate sync configuration data
 */
public class GetAdminSyncDataAction extends AbstractConfigurationAction implements Constants, ParamConstants {

	/**
	 * Execute the action
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		AdminSyncDataMediator desktopMediator = (AdminSyncDataMediator) getMediator(request);
		// A missing or unknown name that makes the lookup or getSyncConfig throw is caught below
		// and reported as an error.
		String appName = request.getParameter("application");

		try {
			ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName);
			desktopMediator.setSyncConfig(appConfig.getSyncConfig());
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			desktopMediator.addError("error.exception.general", e.getMessage());
		}
		// Sits outside the try, so the client gets a response whether the sync config was set or
		// an error was added.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Create the mediator
	 * 
	 * @param request
	 * @return BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		AdminSyncDataMediator baseMediator = new AdminSyncDataMediator(request, getResources(request), request.getLocale());
		// Also stored as the "mediator" request attribute, so other code handling this request can
		// reach the same object.
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/**
	 * Left empty, so this action records nothing extra for logFDC.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

}
