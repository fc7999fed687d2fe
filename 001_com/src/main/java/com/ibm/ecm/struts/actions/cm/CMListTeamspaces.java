package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.TeamspaceListMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.cm8.CM8PagedTeamspaceOutput;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Workspace services.
 */
public class CMListTeamspaces extends CMBaseAction implements Constants {

	private final static String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + //$NON-NLS-1$
			"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + //$NON-NLS-1$
			"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights " + //$NON-NLS-1$
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
			"Contract with IBM Corporation"; //$NON-NLS-1$

	/**
	 * Execute with list of workspaces, workspace, and template user has
	 * permission on.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Log the entry to this method
		final String methodName = "executeAction"; // $NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// get the parameter information
		boolean validate = false;
		
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
		String teamspaceType = request.getParameter("workspaceType"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "teamspaceType = " + teamspaceType); //$NON-NLS-1$
		// A missing workspaceType is treated as "instance".
		if (teamspaceType == null) {
			teamspaceType = "instance"; //$NON-NLS-1$
		}
		Logger.logDebug(this, methodName, request, "teamspaceType = " + teamspaceType); //$NON-NLS-1$

		MonitoringCounter counter = null;
		
		// Only instance listings are counted. For any other type the counter stays null, which is
		// why its stop call is guarded.
		if (teamspaceType.equalsIgnoreCase("instance")) { //$NON-NLS-1$
			counter = new PchUserMonitoringCounter(serverName, PCHCounters.LIST_TEAMSPACES);
			counter.start();
		}
		try {

		String configInfo = request
				.getParameter("service_CM_configInfo"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "configURL = " + configInfo); //$NON-NLS-1$
		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName); //$NON-NLS-1$
		String teamspaceId = request.getParameter("workspaceId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "teamspaceId = " + teamspaceId); //$NON-NLS-1$
		String validateTmp = request.getParameter("validate"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "validate = " + validateTmp); //$NON-NLS-1$
		// Only "true", in any letter case, turns validation on. Any other value leaves it off.
		if (validateTmp != null && validateTmp.equalsIgnoreCase("true")) { //$NON-NLS-1$
			validate = true;
		}		
		
		//get the paging flag if in paging mode
		boolean pageResults = false;
		String pagingParm = request.getParameter("paging"); //$NON-NLS-1$
		if(pagingParm != null){
			// parseBoolean returns true only for "true", ignoring case, so values like "yes" or
			// "1" count as false.
			pageResults = Boolean.parseBoolean(pagingParm);
		}
		Logger.logDebug(this, methodName, request, "pageResults = " + pageResults); //$NON-NLS-1$

		//determine if teamspace should be retrieved in offline enabled mode
		boolean getOffline = false;
		String getOfflineParm = request.getParameter("offline"); //$NON-NLS-1$
		if(getOfflineParm != null){
			getOffline = Boolean.parseBoolean(getOfflineParm);
		}
		Logger.logDebug(this, methodName, request, "getOffline = " + getOffline); //$NON-NLS-1$

		//get the sort parameter, if any
		String orderBy = request.getParameter("order_by"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "order_by = " + orderBy); //$NON-NLS-1$
		String descendingOrderParam = request.getParameter("order_descending"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "descending_order = " + descendingOrderParam); //$NON-NLS-1$

		//get the search parameter, if any
		JSONObject jsonCriterias = null;
		String criterias = request.getParameter("criterias");
		// This is parsed before the try block. Malformed JSON, or a value that is not a JSON
		// object, therefore propagates out of executeAction instead of becoming a mediator error.
		if(criterias != null)
			jsonCriterias =  (JSONObject)JSON.parse(criterias);
		
		// Get the datastore and mediator objects
		DKDatastoreICM dsICM = getDataStore(request);
		// Ensure only one thread per DS associated with current connection at a
		// time
		synchronized (dsICM) {
			TeamspaceListMediator teamspaceListMediator = (TeamspaceListMediator) getMediator(request);

			try {
				if (dsICM != null) {
					CMConnection connection = getConnection(request);
					CM8TeamspaceService teamspaceService = new CM8TeamspaceService(request, connection, getDateFormats());

					// A non-empty workspaceId takes priority: one teamspace is fetched, and the
					// paging, sort and criteria parameters are ignored.
					if (teamspaceId != null && teamspaceId.length() > 0) {
						Logger.logDebug(this, methodName, request, "retrieve teamspace by id");
						// Get the teamspace using the retrieveTeamspace method.
						Teamspace teamspace = teamspaceService.retrieveTeamspace(teamspaceId, "allData", teamspaceType, validate); 

						List<Teamspace> teamspaces = new ArrayList<Teamspace>();
						if (teamspace != null) {
							// A teamspace in the "deleted" state is reported as an error and not
							// returned.
							if (teamspace.getState().equals("deleted")) { //$NON-NLS-1$
								teamspaceListMediator
										.addError("openTeamspace.error.failed.deleted");
							} else {
								teamspaces.add(teamspace);
								teamspaceListMediator.setTeamspaces(teamspaces);
								Logger.logDebug(this, methodName, request,
										"Teamspaces were retrieved");
								teamspaceListMediator
										.addMessage("workspaces.retrieve.successful");
							}
						} else {
							teamspaceListMediator
									.addError("retrieveTeamspace.error.failed");
						}

					} else {
						String retrieval, type;
						// This comparison is case-sensitive. Template listings request every type,
						// while every other value lists published instances.
						if (teamspaceType.equals("template")) { //$NON-NLS-1$
							retrieval = "template"; //$NON-NLS-1$
							type = "all"; //$NON-NLS-1$
							Logger.logDebug(this, methodName, request, 
									"retrieve list of teamspaces");
						} else {
							retrieval = "instance"; //$NON-NLS-1$
							type = "published"; //$NON-NLS-1$
							Logger.logDebug(this, methodName, request, 
									"retrieve list of teamspaces");
						}
						 
						if(pageResults){
							// Descending order applies only when order_descending is exactly
							// "true". StringUtils.equals is null-safe, so a missing value means
							// ascending.
							CM8PagedTeamspaceOutput pagedTeamspaces = teamspaceService.retrieveTeamspacesPaged(
								teamspaceType, type, retrieval, pageSize, orderBy, 
								StringUtils.equals(descendingOrderParam, "true"), jsonCriterias, getOffline);
							
							teamspaceListMediator.setTeamspaces(pagedTeamspaces.teamspaces);
						    // Continuation data is set only when more pages remain, so its absence
						    // tells the client this is the last page.
						    if(pagedTeamspaces.hasMore){
						    	CMQueryContinuationData data = new CMQueryContinuationData(pagedTeamspaces.queryString, pagedTeamspaces.className, 
										true, false, null, true, true, retrieval, teamspaceType);
						    	String serializedContinuationData = data.saveToString();
						    	teamspaceListMediator.setContinuationData(serializedContinuationData);						    	
						    }
						}else{
							List<Teamspace> teamspaces = teamspaceService.retrieveTeamspaces(
									teamspaceType, type, retrieval, false, getOffline);
							
							// Sort the list alphabetically by workspace name
							Collections.sort(teamspaces, new Comparator<Teamspace>(){
								public int compare(Teamspace w1, Teamspace w2) {
									return w1.getName().compareTo(w2.getName());
								}
							});						
							teamspaceListMediator.setTeamspaces(teamspaces);
						}
						// Set the column index the list is sorted by
						teamspaceListMediator.setSortIndex(2);
						Logger.logDebug(this, methodName, request,
								"Teamspaces were retrieved");
						teamspaceListMediator
								.addMessage("workspaces.retrieve.successful");
						
					}
				}
			}
			catch( com.ibm.ecm.security.SecurityException se )
			{	
				Logger.logError(this, methodName, request, "This could be a case where user has ItemSuperAcess but does not have systemacl priv"); //$NON-NLS-1$
				teamspaceListMediator.addError("openTeamspace.error.failed", se.getCause().getMessage());
			}
			catch (Throwable e) {
				// FDC logging runs only for unexpected failures, not for the security case above.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				teamspaceListMediator.addError("openTeamspace.error.failed.bookmark", e.getMessage());
			}
		}

		// now write the values out as JSON
		writeJSONMediator(request, response);
		} finally {
		// The counter is null unless the type was "instance".
		if( null != counter )
			counter.stop();
		}

		// Log the exit from this method
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validate the request
	 * 
	 * @param request
	 * @return <b>true</b> if the request is valid <br>
	 *         <b>false</b> if an error was found
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest"; // $NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// check for required parameters
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$

		TeamspaceListMediator teamspaceListMediator = (TeamspaceListMediator) getMediator(request);

		// repositoryId: required
		if (serverName == null || serverName.trim().length() < 1) {
			// Whitespace-only values are rejected the same as missing ones, because of the trim.
			teamspaceListMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors(request, true);
		}

		// Log the exit from this method
		Logger.logExit(this, methodName, request);

		// The result comes from the request-level error flag, so an error recorded earlier in the
		// request also fails validation.
		return !getRequestHasErrors(request);
	}

	/**
	 * Create the Mediator object for communication between the Action class and
	 * the JSP page.
	 * 
	 * @param request
	 * @return Mediator object
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		TeamspaceListMediator teamspaceListMediator = new TeamspaceListMediator(
				request, getResources(request), request.getLocale());

		request.setAttribute("mediator", teamspaceListMediator); //$NON-NLS-1$

		return teamspaceListMediator;
	}

	/**
	 * Log the required FFDC information for this action
	 * 
	 * @param request
	 * @param param
	 * @param methodName
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
		// The config info is logged with FDC data because it affects how the repository connection
		// is made.
		String configInfo = request.getParameter("service_CM_configInfo"); //$NON-NLS-1$
	
		Logger.logInfo(this, methodName, request, "configURL = " + configInfo); //$NON-NLS-1$
	}

}
