package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.TeamspaceListMediator;
import com.ibm.ecm.search.p8.P8QueryContinuationData;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.search.p8.P8SearchRunner;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class processes a list more, or next page request for more teamspace items by calling the
 * P8SearchRunner with the continuation data sent in the request.
 */
public class P8RetrieveNextTeamspacePageAction extends P8BaseAction {

	/**
	 * @see P8BaseAction#getConfigInfo(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Runs before the mediator is fetched and the parameters are read.
		getConfigInfo(request);
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Fetched outside the try so the catch block can still record errors on it and the JSON is
		// written either way.
		TeamspaceListMediator mediator = (TeamspaceListMediator) getMediator(request);
		try {			
//			The P8Connection to use for this request
			P8Connection connection = getConnection(request);
			
			//Start of the code to process a MORE Search Results request
			String continuationData = request.getParameter("continuationData");
			Logger.logDebug(this, methodName, request, "continuationData: " + continuationData);
			
//			This will load the complete series of Query Parameters 
			P8SearchContinuationData queryData = (P8SearchContinuationData) P8QueryContinuationData.loadContinuationData(continuationData);
			
			String itemsNeededParameter = request.getParameter("itemsNeeded");
			String itemsToSkipParameter = request.getParameter("skip");
			String serverName = request.getParameter("repositoryId");
			
//			Mark the mediator output as a continuation
			mediator.setContinuation(true);
			
//			Create a new search runner using the query parameters 
			P8SearchRunner searchRunner = new P8SearchRunner(request, connection , queryData);
			
			// An absent or empty value becomes 0. A non-numeric value throws
			// NumberFormatException, which the catch below reports as a general error.
			int itemsNeeded = ((itemsNeededParameter != null) && (itemsNeededParameter.length() > 0)) ? 
					Integer.parseInt(itemsNeededParameter) : 0;
			
			// Same rule as itemsNeeded: absent or empty means skip nothing.
			int itemsToSkip = ((itemsToSkipParameter != null) && (itemsToSkipParameter.length() > 0)) ? 
					Integer.parseInt(itemsToSkipParameter) : 0;
			
//			Now call the retrieveNextPage() method to resume from the current point.
			List<Object> hits = (List) searchRunner.retrieveNextPage(pageSize, itemsNeeded, itemsToSkip);
			List<Teamspace> teamspaces = new ArrayList<Teamspace>();
			
			ObjectStore objectStore = connection.getObjectStore();
			P8TeamspaceService teamspaceService = new P8TeamspaceService(connection.getCEConnection(), connection.getDomain(), objectStore, connection, request);
			// Graft the new set of hits onto the Mediator so the final JSON
			// will be correct
			Iterator iterator = hits.iterator();
			while(iterator.hasNext()) {
				IndependentlyPersistableObject ipo = (IndependentlyPersistableObject)iterator.next();
				Teamspace teamspace = teamspaceService.createTeamspaceObject(ipo, queryData.teamspaceretrievalRetrievalOption, queryData.teamspaceType, false);
				teamspaceService.logTeamspaceObject(teamspace, methodName);
				//filter teamspace type in server side
				if((queryData.teamspaceType != null) && (queryData.teamspaceType.length() != 0))
				{
					if((teamspace != null) && teamspace.getType().equalsIgnoreCase(queryData.teamspaceType ))
					{
						teamspaces.add(teamspace);
						Logger.logDebug(this, methodName, request, "add teamspace w/ type: " + teamspace.toJSON());
					}
				}
				else {
					Logger.logDebug(this, methodName, request, "add teamspace w/o type: " + teamspace.toJSON());
					teamspaces.add(teamspace);
				}
			}
			
			// Replaces the mediator's list with this page only.
			mediator.setTeamspaces(teamspaces);

//			and re-save the Query Data as continuation data, this time with the
//			updated cursor information
			String queryDataString = searchRunner.getQueryContinuationData();
			// When the runner returns no continuation data, the mediator gets none for this
			// response.
			if (queryDataString != null) {
//				Carry the original sort and teamspace options over to the new continuation data
				P8SearchContinuationData newQueryData = (P8SearchContinuationData) P8QueryContinuationData
						.loadContinuationData(queryDataString);				
				// The loop above reads teamspaceretrievalRetrievalOption and teamspaceType on the
				// next page request. They are copied from the incoming data so later pages are
				// built and filtered the same way as this one.
				newQueryData.descending = queryData.descending;
				newQueryData.orderBy = queryData.orderBy;
				newQueryData.teamspaceretrievalRetrievalOption = queryData.teamspaceretrievalRetrievalOption;
				newQueryData.teamspaceType = queryData.teamspaceType;
				
				mediator.setContinuationData(newQueryData.saveToString());
			}
			
			Logger.logDebug(this, methodName, request, "Workpaces were retrieved");
			
			mediator.addMessage("workspaces.retrieve.successful");			
			
		} catch(Exception e) {			
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}		

		// The full JSON is serialized only when debug logging is on.
		if (Logger.isDebugLogged()) {
			String jsonString = mediator.toJSONString();
			Logger.logDebug(this, methodName, request, "JSON response: " + jsonString);
		}
		
		// Reached on both success and caught failure, so the client always gets a JSON response.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
		
	}

	/**
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		TeamspaceListMediator workpaceListMediator = new TeamspaceListMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", workpaceListMediator);
		return workpaceListMediator;
	}
    
    /**
     * Takes the user's desired input values and simply performs basic validation tests. No "passwords match" are performed here just simple ...
     * is there something there? tests
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
    	// Check for required parameters.
    	String contData = request.getParameter("continuationData");
    	String repository = request.getParameter("repositoryId");
    	// Only presence is checked. Empty strings pass, and the continuation data is not parsed
    	// until executeAction runs.
    	return  ((contData != null) && (repository != null));
    }
    
	/**
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		String contData = request.getParameter("continuationData");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: contData = " + contData);

	}

}
