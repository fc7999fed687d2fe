/*
 * Returns the Office Online templates of a repository as a search-results JSON response.
 * validateRequest rejects a request without repositoryId by adding an error to the mediator.
 * executeAction asks OfficeOnlineUtil.getTemplates for the templates of the requested type and
 * wraps them in a P8SearchResultsBean. It sets paging, the extra IcnTemplateDefault property and a
 * count message on the P8SearchResultsMediator, and that mediator is written as JSON whether the
 * lookup succeeds or fails.
 */
package com.ibm.ecm.struts.actions.p8.office;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.office.OfficeOnlineUtil;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8RetrieveOfficeOnlineTemplatesAction extends P8BaseAction {

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// make sure the parameters that are required are present
		String serverName = request.getParameter("repositoryId");
		// Only repositoryId is required; templateType may be absent and is then passed on as null.
		if (serverName == null) {
			Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
			BaseMediator baseMediator = getMediator(request);
                 baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		// Also returns false when an earlier step has already flagged the request as having
		// errors.
		return !getRequestHasErrors(request); 
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8Connection connection = getConnection(request);
		P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request),
				request.getLocale(), connection);
		return searchResultsMediator;
	}

	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Uses the mediator built by createMediator, which holds the request's connection.
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
		try{				 
			    
		   String serverName = request.getParameter("repositoryId");
		   String templateType = request.getParameter("templateType");
		   //get the object store from the connection
		   P8Connection connection = (P8Connection) getConnection(request);  
		   
	       //Run the search query and get the results
			List<IndependentlyPersistableObject> hits = OfficeOnlineUtil.getTemplates(request, connection,
					templateType);

	        //Create the data model in order for the mediator to save the
	        //search results
	        P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
	        searchResultsBean.setHits(hits);
	        // pageSize is a field inherited from the base action.
	        searchResultsMediator.setPageSize(pageSize);
	        searchResultsMediator.setSearchResultsBean(searchResultsBean);
	        
 
	        Set<String> additionalProperties = new HashSet<String>();
	        // Asks the mediator to include the IcnTemplateDefault property for each returned
	        // template.
	        additionalProperties.add("IcnTemplateDefault");
	        searchResultsMediator.setAdditionalProperties(additionalProperties);
	        searchResultsMediator.setShowCheckoutIfReservation
              		(false);
	        
	        // Picks the message by count: zero hits gives nothingfound, one gives oneResult, and
	        // more gives the general message with the count, for example 4.
	        if (hits.size() > 0) {
		          if (hits.size() == 1) {
		            searchResultsMediator.addMessage("officetemplate.retrieve.successful.oneResult");
		          } else {
		        		searchResultsMediator.addMessage("officetemplate.retrieve.successful", Integer.valueOf(hits.size()));
		          }
		        } else {
		        	searchResultsMediator.addMessage("officetemplate.retrieve.nothingfound");
		        }

		} catch (Exception e) {
			// The exception text goes into the mediator's error, and finally still writes the
			// response.
			searchResultsMediator.addError("error.exception.general", e.getMessage());
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
		} finally {
			writeJSONMediator(request, response);
		} 
	}
}
