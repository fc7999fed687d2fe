/*
 * Answers a request for the translated application labels of one application, returned as JSON.
 * The application name comes from the "application" parameter and falls back to "navigator" when
 * that parameter is missing or empty. Its configuration is passed to LabelUtil, and the resulting
 * labels are stored on the UILabelsMediator for this request. createMediator creates that mediator
 * and registers it on the request under "mediator", and writeJSONMediator serializes it.
 * validateRequest accepts every request.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.UILabelsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.LabelUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves the translated application labels.
 */
public class GetUIApplicationLabelsAction extends BaseAction implements Constants, ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp.  All Rights Reserved.";

	/**
	 * Fill the UILabelsMediator and send the results to the JavaScript
	 */
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";		
                
                // The encoding is set before any getParameter call because the servlet API applies
                // a request character encoding only if it is set before parameters are first read.
                request.setCharacterEncoding("UTF-8");            

                String appName = request.getParameter("application");
                appName = (appName == null || appName.length() == 0 ) ? "navigator" : appName;

                Logger.logEntry(this, methodName, request);

                ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName);

                // createMediator in this class builds a UILabelsMediator, which is the type this
                // cast expects.
                UILabelsMediator uiLabelsMediator = (UILabelsMediator) getMediator(request);

                uiLabelsMediator.setApplicationUILabels(LabelUtil.getApplicationUILabels(request, appConfig));

		writeJSONMediator(request, response);
	}


	/**
	 * Create a new mediator object, add it to the request, and return it.
	 * 
	 * @return the new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		UILabelsMediator mediator = new UILabelsMediator(request,
				getResources(request), request.getLocale());
        request.setAttribute("mediator", mediator);
		return mediator;
	}

    /**
     * Nothing to validate to get Labels
     * @param request
     * @return true
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        
    }

}
