package com.ibm.ecm.struts.actions.cm.office;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the templates of the type given in the templateType parameter as JSON through a search
 * results mediator.
 */
public class CMRetrieveOfficeOnlineTemplatesAction extends CMBaseAction {
	
	/**
	 * Retrieve the templates of the requested type and write them to the response
	 * 
	 * @param request the originating request
	 * @param response the final output response
	 */
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// setup the mediator
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

		try {			
			//get template type and cm connection 
			String templateType= request.getParameter("templateType");
			CMConnection connection = getConnection(request);
		    DKDatastoreICM dataStore = connection.getDatastore();	
		    
			// The template lookup runs while holding the connection's datastore object.
			synchronized(dataStore)
	        {
		        // the edit service data model (templates, drafts) is made on first use
		        CMOfficeOnlineUtil.CreateEditServiceItemType(request, connection);
		        //get list of templates from CM
		        CMOfficeOnlineUtil.getCMTemplates(request, connection, searchResultsMediator, templateType);
			}
		} catch (Exception e) {
			// Failures are logged and added to the mediator as a general error.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			searchResultsMediator.addError("error.exception.general", e.getMessage());
		}
		finally{
			// The response is written in finally, so the client gets JSON even when the lookup
			// fails.
			writeJSONMediator(request, response);
		}
	}
	
	/**
	 * Create the CM Search Results mediator
	 * 
	 * @param request the originating request
	 * @return the mediator as an CM search results mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		CMConnection connection = getConnection(request);
		
		CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		searchResultsMediator.setConnection(connection);
		return searchResultsMediator;
	}

	/**
	 * Validate the request - assume that it is valid
	 * 
	 * @param request the originating request
	 * @param response the final output response
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	
	}
}
