/*
 * Retrieves the edit-service templates of one category from a P8 repository and returns them to
 * the client as JSON search results. executeAction reads categoryId, gets the templates from
 * P8EditServiceUtil and wraps them in a P8SearchResultsBean. It then configures the
 * P8SearchResultsMediator built by createMediator with the page size, two extra template
 * properties and a message based on the result count. validateRequest requires only repositoryId.
 * The mediator is written in a finally block, so failures reach the client as mediator errors
 * rather than as an exception.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EditServiceUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8RetrieveEditServiceTemplatesAction extends P8BaseAction {

	//Process the request and produce the response
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
	
		// set up
		P8SearchResultsMediator mediator = (P8SearchResultsMediator)getMediator(request);
		
		try {
			
			// extract parameters
			String server = request.getParameter("repositoryId");
			String categoryId = request.getParameter("categoryId");
			P8Connection connection = getConnection(request);
			 // Fetch the templates
		    List<IndependentlyPersistableObject> hits = P8EditServiceUtil.getTemplates(request, connection, categoryId);
		   
			// create a bean
			P8SearchResultsBean results = new P8SearchResultsBean(request);
			results.setHits(hits);

			// set up mediator
			mediator.setPageSize(pageSize);
			mediator.setSearchResultsBean(results);
			// show addition properties
			Set<String> additionalProperties = new HashSet<String>();
			// These two template properties are returned with each hit, so the client gets each
			// template's category and whether it is the default.
			additionalProperties.add("IcnTemplateCategoryId");
			additionalProperties.add("IcnTemplateDefault");
			mediator.setAdditionalProperties(additionalProperties);

			// do not ask server to return reservations
			mediator.setShowCheckoutIfReservation(false);

			// success messaging
			if (hits.size() > 0) {
				// One hit selects the single-result message; for example, three hits select the
				// plural message with the argument 3, and zero hits select nothing-found.
				if (hits.size() == 1) {
					mediator.addMessage("edit_service_template.retrieve.successful.oneResult"); 
				} else {
					mediator.addMessage("edit_service_template.retrieve.successful", Integer.valueOf(hits.size()));
				}
			} else {
				mediator.addMessage("edit_service_template.retrieve.nothingfound"); 
			}

		} catch (Exception e) {

			// The exception text is passed as the message argument, so the client sees the
			// underlying error message.
			mediator.addError("error.exception.general", e.getMessage()); 
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
		} finally {
			// This runs on success and on error, so a response is always written once the mediator
			// exists.
			writeJSONMediator(request, response);
		}
	}

	@Override
	protected boolean validateRequest (HttpServletRequest request,
			HttpServletResponse response) 
		{
		String methodName = "validateRequest";
		
		String serverName = request.getParameter("repositoryId");
	
		if (serverName == null) {
			Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
			BaseMediator mediator = getMediator(request);
			mediator.addError("error.parm.null", "repositoryId"); 
			setRequestHasErrors(request, true);
		}
		
		// Returns true unless this check, or an earlier step of the same request, has flagged
		// errors on the request.
		return (getRequestHasErrors(request) == false);
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		// get the connection
		P8Connection connection = getConnection(request);
		
		// create the mediator
		P8SearchResultsMediator mediator = new P8SearchResultsMediator(
						request, getResources(request), request.getLocale(), connection);
		return mediator;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName)
	{
	}
}
