/*
 * Answers with a fixed set of profile flags that tell the user interface which actions to offer.
 * executeAction takes the Properties from the ProfileMediator, sets fifteen keys to constant
 * "true" or "false" strings, stores the Properties back and writes the mediator as JSON. No
 * request parameter is read, so validateRequest accepts every request and logFDC logs nothing.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ProfileMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * P8GetProfileAction returns the profile actions available to the user.
 */

public class P8GetProfileAction extends P8BaseAction {

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		ProfileMediator profileMediator = (ProfileMediator) getMediator(request);
		
		// these settings control which actions are available on the user interface
		Properties profileProperties = profileMediator.getProfileActions();
		// The values are strings, not booleans, and any keys beyond these fifteen that the
		// mediator already held are left as they were.
		profileProperties.setProperty("canChangePassword", "false");
		profileProperties.setProperty("canListTemplates", "true");
		profileProperties.setProperty("canSearchForTemplates", "true");
		profileProperties.setProperty("canBrowseFolders", "false");
		profileProperties.setProperty("canSearch", "true");
		profileProperties.setProperty("canSaveSearch", "false");
		profileProperties.setProperty("canViewContent", "true");
		profileProperties.setProperty("canViewNotes", "false");
		profileProperties.setProperty("canPrintNotes", "false");
		profileProperties.setProperty("canEditProperties", "true");
		profileProperties.setProperty("canEditContent", "true");
		profileProperties.setProperty("canServerPrint", "false");
		profileProperties.setProperty("canLocalPrint", "true");
		profileProperties.setProperty("canEmail", "true");
		profileProperties.setProperty("canDownloadproperties", "true");
		// The same Properties object is stored back explicitly after the edits.
		profileMediator.setProfileActions(profileProperties);
		
		writeJSONMediator(request, response);
		// The exit is logged only after the response has been written.
		Logger.logExit(this, methodName, request);
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		ProfileMediator profileMediator = new ProfileMediator(request, getResources(request), request.getLocale());
		// The mediator is also kept as the request attribute "mediator".
		request.setAttribute("mediator", profileMediator);
		return profileMediator;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	}
}
