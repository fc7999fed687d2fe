/*
 * Handles an admin request that clears the cached choice lists and answers with a plain-text
 * confirmation instead of a JSON mediator. validateRequest lets only admin users through and sends
 * a 401 with a localized message otherwise, while the security token check always passes and no
 * mediator is created.
 */
package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8ChoiceListUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point to initiate the clearing of the applications cache.
 *
 */
public class ClearCacheAction extends BaseAction {

	protected BaseMediator createMediator(HttpServletRequest request) {
		// No mediator is needed because executeBaseAction writes its reply straight to the
		// response writer.
		return null;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

	protected boolean validateSecurityToken(HttpServletRequest request) {
		return true;
	}

	/**
	 * Validate the requests context as applicable to this action.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        boolean valid = false;

        try
        {
	        // An exception from the admin check or from sendError leaves valid false, so the
	        // request is rejected and only a debug log records the message.
	        valid = Util.hasAdminUser(request, null, "admin", null);

	        if( !valid )
	        	response.sendError(HttpServletResponse.SC_UNAUTHORIZED, MessageUtil.getMessage(request, "error.application.no.admin.access"));
        }
        catch(Exception e)
        {
            Logger.logDebug(this, methodName, request, e.getMessage());
        }

        Logger.logExit(this, methodName, request);

        return valid;
	}

	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);

        P8ChoiceListUtil.clearCachedChoiceLists(request);

        response.getWriter().println("The cache was successfully cleared.");

		Logger.logExit(this, methodName, request);
	}

}
