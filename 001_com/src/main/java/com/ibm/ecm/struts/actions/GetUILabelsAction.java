/*
 * Collects three groups of translated UI labels for one application and sends them in a single
 * JSON response: application labels, system labels and desktop labels. The application name comes
 * from the "application" parameter and falls back to "navigator" when it is missing or empty. The
 * system group is the P8 label list followed by the CM label list, combined into a new list. The
 * UILabelsMediator that createMediator stores on the request under "mediator" receives all three
 * groups, and writeJSONMediator then writes it out.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.UILabelsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.LabelUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves the application, system and desktop translated UI labels.
 */
public class GetUILabelsAction extends BaseAction implements Constants, ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp.  All Rights Reserved.";

	/**
	 * Fill the UILabelsMediator and send the results to the JavaScript
	 */
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";		
                
                // Set before the parameters are read so that non-ASCII parameter values are
                // decoded as UTF-8.
                request.setCharacterEncoding("UTF-8");            

                String appName = request.getParameter("application");
                appName = (appName == null || appName.length() == 0 ) ? "navigator" : appName;

                Logger.logEntry(this, methodName, request);

                ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName);

                UILabelsMediator uiLabelsMediator = (UILabelsMediator) getMediator(request);

                uiLabelsMediator.setApplicationUILabels(LabelUtil.getApplicationUILabels(request, appConfig));
                List<InterfaceTextConfig> p8Labels = LabelUtil.getSystemP8UILabels(request, appConfig);
                List<InterfaceTextConfig> cmLabels = LabelUtil.getSystemCMUILabels(request, appConfig);
                // Copying p8Labels into a new ArrayList means that adding the CM entries does not
                // change the list LabelUtil returned. The order is all P8 entries first, then the
                // CM entries in their own order. For example, 2 P8 and 3 CM labels give 5 entries,
                // with the P8 labels at indexes 0 and 1. Duplicates are kept.
                List<InterfaceTextConfig> systemLabels = new ArrayList<InterfaceTextConfig>(p8Labels);
                for (int i=0; i<cmLabels.size(); i++) {
                    systemLabels.add(cmLabels.get(i));
                }
                uiLabelsMediator.setSystemUILabels(systemLabels);

		uiLabelsMediator.setDesktopUILabels(LabelUtil.getDesktopUILabels(request, appConfig));		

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
        // No parameter is checked here. A missing application name is handled by the "navigator"
        // fallback in executeBaseAction.
        return true;
    }

    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        
    }

}
