/*
 * Returns viewer configuration as JSON in one of two modes, chosen by the "adminData" parameter.
 * In admin mode it sends the default viewer definitions, content types and default mapping, plus a
 * ViewerConfig built from the default configuration under the ID "default". Otherwise it sends the
 * default viewer definitions and the viewer configured for the desktop the request resolves to.
 * Both modes fill the ViewersMediator that createMediator places on the request, and both end with
 * writeJSONMediator.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ViewersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ViewerUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get viewer definitions and viewer configurations.
 */
public class GetViewersAction extends com.ibm.ecm.struts.actions.BaseAction
	implements Constants, ParamConstants
{

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp.  All Rights Reserved.";

	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";

		String appName = request.getParameter("application");
        appName = (appName == null || appName.length() == 0) ? "navigator" : appName;


		String adminData = request.getParameter("adminData"); // user is requesting viewer for admin data
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		Logger.logEntry(this, methodName, request);
		ViewersMediator viewersMediator = (ViewersMediator) getMediator(request);

		// Only the value "true", in any letter case, selects admin mode. A null value or values
		// such as "yes" or "1" take the desktop branch.
		if ((adminData != null) && (adminData.equalsIgnoreCase("true"))) {
			viewersMediator.setViewerDefConfigs(ViewerUtil
				.getDefaultViewerDefinitions(request, appName));
	
			viewersMediator.setViewerContentTypeConfigs(ViewerUtil
				.getDefaultViewerContentTypes(request, appName));
	
			viewersMediator.setDefaultViewerMappingConfigs(
				ViewerUtil.getDefaultViewerMapping(request, appName));
	
			// In this branch the viewer configuration is constructed directly from the default
			// configuration instead of being looked up through getViewerConfig, as the desktop
			// branch does.
			ViewerConfig viewerConfig = new ViewerConfig(
				configInterface.getDefaultConfiguration(), appName,
				"default");
			viewersMediator.setViewerConfig(viewerConfig);
		} else {
			viewersMediator.setViewerDefConfigs(ViewerUtil
				.getDefaultViewerDefinitions(request, appName));
	
			// The desktop is resolved from the request itself, so appName plays no part in
			// choosing it. Only the viewer lookup below uses appName.
			DesktopConfig desktopConfig = configInterface
				.getDesktopConfig(request);
		
			String viewerID = desktopConfig.getViewer();
			// A desktop with a null or empty viewer setting falls back to the ID "default". For
			// example, an empty viewer resolves to getViewerConfig(appName, "default").
			viewerID = (viewerID == null || viewerID.length() == 0) ? "default" : viewerID;
			
			ViewerConfig viewerConfig = configInterface.getViewerConfig(
				appName, viewerID);
			viewersMediator.setViewerConfig(viewerConfig);
	
		}

		writeJSONMediator(request, response);
	}

	/**
	 * Create a new mediator object, add it to the request, and return it.
	 * 
	 * @return the new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		ViewersMediator mediator = new ViewersMediator(request,
			getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	/**
	 * Get viewers does not have any request parameters that need to be
	 * validated.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		return true;
	}

	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName)
	{

	}
}
