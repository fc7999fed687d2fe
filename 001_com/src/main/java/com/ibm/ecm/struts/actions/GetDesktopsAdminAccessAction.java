/*
 * Returns the stored admin access settings for one or more desktops without contacting any
 * repository. For each id parameter it reads the desktop admin access config and emits an object
 * with the id and the raw groups, users and denyUsers name arrays. The array of objects goes to
 * the mediator. Any exception is logged and reported as a general error, and the mediator is
 * written either way.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopAdminAccessConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DesktopsAdminAccessMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetDesktopsAdminAccessAction extends BaseAction implements Constants, ParamConstants {

	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
	  final String METHOD_NAME = "executeAction";
    Logger.logEntry(this, METHOD_NAME, request);
    DesktopsAdminAccessMediator mediator = (DesktopsAdminAccessMediator)getMediator(request);
    try{
    	  String sApplicationId = request.getParameter("application");
        // An absent or empty application parameter falls back to "navigator".
        sApplicationId = (sApplicationId == null || sApplicationId.length() == 0 ? "navigator" : sApplicationId);
    		// getParameterValues returns null when no id is sent; the loop condition then skips
    		// every desktop, and an empty array is set on the mediator.
    		String[] arDesktopIds = request.getParameterValues("id");
    		
    		JSONArray jsonDesktopsAdminAccess = new JSONArray();
    		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
    		ApplicationConfig appConfig = configInterface.getApplicationConfig(sApplicationId);
    		
    		for (int desktopIndex = 0; arDesktopIds != null && desktopIndex < arDesktopIds.length; desktopIndex++)
    		{
    			DesktopAdminAccessConfig desktopAdminAccessConfig = configInterface.getDesktopAdminAccessConfig(appConfig.getObjectId(), arDesktopIds[desktopIndex]);
    			
    			JSONObject jsonDesktopAdminAccess = new JSONObject();
    			// The object is added before it is filled; because it is the same instance, the
    			// puts below still show up in the array.
    			jsonDesktopsAdminAccess.add(jsonDesktopAdminAccess);
    			
    			jsonDesktopAdminAccess.put("id", arDesktopIds[desktopIndex]);
    			
    			String[] arConfigGroups = desktopAdminAccessConfig.getGroupNames();
    			
    			JSONArray jsonGroups = new JSONArray();
    			jsonDesktopAdminAccess.put("groups", jsonGroups);
    			// Names are copied in their stored order, so groups {"a","b"} becomes ["a","b"].
    			for (int groupIndex = 0; groupIndex < arConfigGroups.length; groupIndex++)
    				jsonGroups.add(arConfigGroups[groupIndex]);
    			
    			String[] arConfigUsers = desktopAdminAccessConfig.getUserNames();
    			JSONArray jsonUsers = new JSONArray();
    			jsonDesktopAdminAccess.put("users", jsonUsers);
    			for (int userIndex = 0; userIndex < arConfigUsers.length; userIndex++)
    				jsonUsers.add(arConfigUsers[userIndex]);
    			
    			String[] arConfigDenyUsers = desktopAdminAccessConfig.getDenyUserNames();
    			JSONArray jsonDenyUsers = new JSONArray();
    			jsonDesktopAdminAccess.put("denyUsers", jsonDenyUsers);
    			for (int userIndex = 0; userIndex < arConfigDenyUsers.length; userIndex++)
    				jsonDenyUsers.add(arConfigDenyUsers[userIndex]);
    		}
    		
    		mediator.setDesktopsAdminAccess(jsonDesktopsAdminAccess);
    	} catch(Exception e) {
			Logger.logError(this, METHOD_NAME, request, e);
			// An exception inside the loop skips setDesktopsAdminAccess, so only the error reaches
			// the client, not the partly built array.
			mediator.addError("error.exception.general", e.getMessage());
		}

		writeJSONMediator(request, response);
	}


	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		DesktopsAdminAccessMediator mediator = new DesktopsAdminAccessMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	}
}
