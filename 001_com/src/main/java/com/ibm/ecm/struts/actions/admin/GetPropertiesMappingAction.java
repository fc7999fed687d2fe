/*
 * Collects the icon and status mappings of one application and returns them as JSON. The
 * "application" parameter chooses the application config. IconMappingUtil derives the default
 * content type classes, icon configs, default status classes and icon status configs from that
 * config, and adds default content types that do not depend on it. Each result is set on the
 * IconMediator that createMediator stores in the "mediator" request attribute. Requests are not
 * validated and FDC logging does nothing.
 */
package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.IconMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.IconMappingUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point to get the icon and status mappings of an application.
 *
 */
public class GetPropertiesMappingAction extends BaseAction implements Constants, ParamConstants
{
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";	
		String appName = request.getParameter("application");
		// A missing or empty parameter falls back to "navigator": "?application=" gives
		// "navigator", while "?application=demo" keeps "demo".
		appName = (appName != null && appName.length() != 0) ? appName : "navigator";
		
		Logger.logEntry(this, methodName, request);
		
		ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName);
		
        IconMediator iconMediator = (IconMediator) getMediator(request);
        
        // Default content types are the only mapping computed without the request or the
        // application config.
        iconMediator.setDefaultContentTypes( IconMappingUtil.getDefaultContentTypes());
        
        iconMediator.setDefaultContentTypeClasses(IconMappingUtil.getDefaultContentTypeClasses(request, appConfig));
        
        iconMediator.setIconConfigs(IconMappingUtil.getIconConfigs(request, appConfig));

        iconMediator.setDefaultStatusClasses(IconMappingUtil.getDefaultStatusClasses(request, appConfig));
        
        iconMediator.setIconStatusConfigs( IconMappingUtil.getIconStatusConfigs(request, appConfig));
        
		writeJSONMediator(request, response);
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		IconMediator mediator = new IconMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		return;
	}
}
