/*
 * Returns the edit service templates for a category as JSON. Under a lock on the connection's
 * datastore, it calls CMEditServiceUtil.CreateEditServiceItemType and then getCMTemplates, which
 * fills the mediator. Any exception becomes a general error on the mediator, and the finally block
 * writes the mediator in both cases.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve Edit Service Templates Search Action
 */
public class CMRetrieveEditServiceTemplatesAction extends CMBaseAction {

	@Override
	protected void logFDC(HttpServletRequest request, 
									HttpServletResponse response,
									Object params,
									String methodName) {
		// nothing to log for this action
	}

	protected void executeAction(HttpServletRequest request, HttpServletResponse response )
	throws Exception 	
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
		
		try 
		{
			request.getParameter("repositoryId");
			String categoryId = request.getParameter("categoryId");
						
			CMConnection connection = getConnection(request);
			DKDatastoreICM dataStore = connection.getDatastore();
						
			// Locking the shared datastore object keeps these two calls from interleaving with
			// other actions that lock on the same datastore.
			synchronized(dataStore)
			{
				// the edit service data model is made on first use
				CMEditServiceUtil.CreateEditServiceItemType(request, connection);
				CMEditServiceUtil.getCMTemplates(request, connection, searchResultsMediator, categoryId);
			}
		} 
		catch (Exception e) 
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			searchResultsMediator.addError("error.exception.general", e.getMessage());
			// Returning here does not skip the finally block, so the error is still written to the
			// response.
			return;
		}
		finally
		{
			writeJSONMediator(request, response);
		}
	}
	
	protected BaseMediator createMediator(HttpServletRequest request) 
	{
		CMConnection connection = getConnection(request);
		CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		searchResultsMediator.setConnection(connection);
		return searchResultsMediator;
	}

	/**
	 * Every request is accepted, so categoryId may be null when it is passed to getCMTemplates.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

}
