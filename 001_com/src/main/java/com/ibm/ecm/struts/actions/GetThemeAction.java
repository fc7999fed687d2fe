package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.configuration.exception.InvalidConfigurationException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves the theme for the desktop
 */

public final class GetThemeAction extends BaseAction implements Constants,
		ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp.  All Rights Reserved.";

	/**
	 * Fill the ConfigurationMediator and send the results to the UI
	 */
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);

		ConfigurationMediator mediator = (ConfigurationMediator) getMediator(request);
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);

		// Get parameters used to specify theme
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		String themeID = request.getParameter("themeID");
		request.getParameter("type");

		try {
			// A missing or empty application name becomes "navigator" before either config lookup.
			appName = (appName == null || appName.length() == 0 ) ? "navigator" : appName;
			
			// If a desktop property was passed search for the theme from
			// the desktop definition.  Otherwise, search for the theme by name.
			ThemeConfig themeConfig = null;
			// A desktop takes precedence. If the desktop names a theme, it replaces the themeID
			// parameter. If the desktop's theme is null or empty, the themeID parameter is used.
			if (desktopName != null && !desktopName.isEmpty()) {
				DesktopConfig desktopConfig = configInterface.getDesktopConfig(
						appName, desktopName);
				if (!desktopConfig.isValid()) {
					// The message has the form "<objectType>:<objectId>", and the first message
					// becomes the error argument below.
					throw new InvalidConfigurationException(desktopConfig
							.getObjectType()
							+ ":" + desktopConfig.getObjectId());
				}
				
				// Get the theme ID for a desktop
				String temp = desktopConfig.getTheme();
				if(temp != null && !temp.isEmpty()) {
					themeID = temp;
				}
			}
			// When neither source yields an id, themeConfig stays null and null is set on the
			// mediator.
			if (themeID != null && !themeID.isEmpty()) {
				themeConfig = configInterface.getThemeConfig(appName, themeID);
			}
			// Set the found theme
			mediator.setConfigurationObject(themeConfig);
		} catch (InvalidConfigurationException ice) {
			Logger.logError(this, methodName, request, ice);
			mediator.addError("admin.exception.invalid.configError", ice
					.getMessages()[0]);
			// Only an invalid desktop marks the request as failed. Any other exception just adds
			// "theme.configError". In both cases the response is still written.
			setRequestHasErrors(request, true);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			mediator.addError("theme.configError");
		}

		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Create a new mediator object, add it to the request, and return it.
	 * 
	 * @return the new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		String methodName = "createMediator";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = new ConfigurationMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);

		Logger.logExit(this, methodName, request);
		return mediator;
	}

	/**
	 * Validate request parameters
	 * @param request
	 * @return true if the request has no errors
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		BaseMediator mediator = getMediator(request);
		
		String desktopName = request.getParameter("desktop");
		String themeID = request.getParameter("themeID");
		request.getParameter("type"); 
		
		// Null values skip the ID check, which takes the IDs the administrator can save.
		if (desktopName != null && !Util.checkID(desktopName, "DesktopConfig", mediator)) {
			setRequestHasErrors(request, true);
		}
		if (themeID != null && !Util.checkID(themeID, "ThemeConfig", mediator)) {
			setRequestHasErrors(request, true);
		}

		// Verify that one of desktop  or theme was passed as a parameter
		if ((desktopName == null || desktopName.isEmpty()) && 
				(themeID == null || themeID.isEmpty())) {
			// At least one of "desktop" or "themeID" must be non-empty.
			mediator.addError("error.parm.null", "desktop", "themeID");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		// This returns false if any step above flagged the request as having errors.
		return !getRequestHasErrors(request);
	}
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		
	}


}
