/*
 * Returns viewer bootstrap settings as JSON for a document. validateRequest rejects requests
 * without a docUrl parameter, and createMediator supplies a ViewoneBootstrapMediator.
 * executeAction logs the docUrl, sets the designPackage viewer parameter from the desktop theme
 * and writes the mediator as JSON.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ViewoneBootstrapMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles getting viewone bootstrap json objects for Documents in an IBM
 * Content Manager On Demand Document or Folder.
 */
public class ODGetViewoneBootstrapAction extends ODBaseAction implements Constants, ParamConstants
{
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logFDC(request, response, null, "executeAction");

		// The cast holds when the mediator came from createMediator below.
		ViewoneBootstrapMediator mediator = (ViewoneBootstrapMediator) getMediator(request);

		// Design Package
		String themeStyle = Util.getDesktopThemeStyle(request);
		// Only the theme style "default" maps to "carbon"; every other style gives "classic".
		mediator.setViewOneParameter("designPackage", themeStyle.equals("default") ? "carbon" : "classic");

		writeJSONMediator(request, response);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new ViewoneBootstrapMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		boolean isValid = true;

		if (request.getParameter("docUrl") == null)
		{
			isValid = false;
		}
		return isValid;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		Logger.logDebug(this, methodName, request, "docUrl = " + request.getParameter("docUrl"));
	}
}
