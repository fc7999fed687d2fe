/*
 * Gathers the icon mapping data for an application and returns it as JSON. executeBaseAction
 * resolves the application config, falling back to "navigator", and then fills the IconMediator
 * with five values from IconMappingUtil. Those values are default content types, default
 * content-type classes, icon configs, default status classes and icon status configs. Every
 * request is accepted and logFDC records nothing.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.IconMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.IconMappingUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetIconMappingAction extends BaseAction implements Constants,
		ParamConstants {

   private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Example Vendor DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example Vendor DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example Vendor DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Vendor 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor";

	/**
	 * Reads the icon mappings for content types and statuses.<br />
	 * <br />
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// local variables
		final String methodName = "executeAction"; //$NON-NLS-1$

      // get the application name
      String appName = request.getParameter("application"); //$NON-NLS-1$
      // A missing or empty application parameter falls back to "navigator".
      appName = (appName == null || appName.length() == 0) ? "navigator" : appName; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		
		// The application config is loaded once and shared by the four calls below that depend on
		// the application.
		ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request)
				.getApplicationConfig(appName);
		
		IconMediator iconMediator = (IconMediator) getMediator(request);
		
		// Takes neither the request nor the config, so unlike the four values below it is the same
		// for every application.
		iconMediator.setDefaultContentTypes(IconMappingUtil.getDefaultContentTypes());
		iconMediator.setDefaultContentTypeClasses(IconMappingUtil.getDefaultContentTypeClasses(request, appConfig));
		iconMediator.setIconConfigs(IconMappingUtil.getIconConfigs(request, appConfig));
		iconMediator.setDefaultStatusClasses(IconMappingUtil.getDefaultStatusClasses(request, appConfig));
		iconMediator.setIconStatusConfigs(IconMappingUtil.getIconStatusConfigs(request, appConfig));
		
		// There is no try block, so an exception from any lookup above propagates and the mediator
		// is not written.
		writeJSONMediator(request,response);
	}

	/**
	 * Creates a mediator.<br />
	 * <br />
	 * 
	 * @return The mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		IconMediator mediator = new IconMediator(request, getResources(request),
				request.getLocale());
		// Also exposes the mediator as the request attribute "mediator".
		request.setAttribute("mediator", mediator); //$NON-NLS-1$
		return mediator;
	}

	/**
     * Validates the servlet request; every request is accepted.
     * 
     * @return
     *          always true
     */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Only the optional application parameter is read, and it has a default, so nothing is
		// rejected.
		return true;
	}

	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object params, String methodName ){
	}
}
