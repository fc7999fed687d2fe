/*
 * Handles a request to list teamspaces from a P8 repository and returns them as JSON through a
 * TeamspaceListMediator. executeAction reads the request parameters and builds a
 * P8TeamspaceService on the request's connection. It then fetches either one teamspace by id or a
 * paged or full list of instances or templates, and records teamspaces, messages and errors on the
 * mediator. validateRequest requires a repository id, createMediator builds the mediator and
 * stores it on the request, and logFDC logs key parameters when a failure is caught. The mediator
 * is written to the response whether or not retrieval succeeded.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.TeamspaceListMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.TeamspaceException;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Perform the list teamspaces
 */
@SuppressWarnings("unchecked")
public class P8ListTeamspaces extends P8BaseAction implements Constants {
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * The main action method
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry((Object) this, methodName, request);

		// Stays false unless the validate parameter equals "true" ignoring case; it is passed only
		// to retrieveTeamspace, so list queries ignore it.
		boolean validate = false;
		String serverName = null;

		// get repositoryId
		serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		// get optional workspace_type (instance vs template)
		String workspaceType = request.getParameter("workspaceType");
		Logger.logDebug(this, methodName, request, "workspaceType = "
				+ workspaceType);
		// Only a missing parameter becomes "instance"; an empty string is kept and, since it does
		// not match "template", later takes the instance query path.
		if (workspaceType == null) {
			// instance is default
			workspaceType = "instance";
		}
		Logger.logDebug(this, methodName, request, "workspaceType = "
				+ workspaceType);

		// The counter is created and started only for instance requests, matched ignoring case, so
		// for template listings it stays null and the stop at the end is skipped.
		MonitoringCounter counter = null;
		if (workspaceType.equalsIgnoreCase("instance")) { //$NON-NLS-1$

			counter = new PchUserMonitoringCounter(serverName,
					PCHCounters.LIST_TEAMSPACES);
			counter.start();
		}

		// get optional paging
		boolean pageResults = false;
		String pagingParm = request.getParameter("paging");
		if (pagingParm != null) {
			// Boolean.parseBoolean gives true only for "true" in any case; any other value, such
			// as "yes", leaves paging off.
			pageResults = Boolean.parseBoolean(pagingParm);
		}
		Logger.logDebug(this, methodName, request, "pageResults = "
				+ pageResults);

		// get offline
		boolean getOffline = false;
		String getOfflineParm = request.getParameter("offline");
		if (getOfflineParm != null) {
			getOffline = Boolean.parseBoolean(getOfflineParm);
		}
		Logger.logDebug(this, methodName, request, "getOffline = " + getOffline);

		// get grid services info
		String configInfo = request.getParameter("service_CM_configInfo");
		Logger.logDebug(this, methodName, request, "configURL = " + configInfo);

		// get desktop information
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = "
				+ desktopName);

		// get optional workspace id
		String workspaceId = request.getParameter("workspaceId");
		Logger.logDebug(this, methodName, request, "workspaceId = "
				+ workspaceId);

		// get sort criteria
		final String descendingOrderParam = request.getParameter("order_descending");
        // The order parameters are used only for paged queries; the non-paged list is always
        // sorted ascending by name further down.
        Logger.logDebug(this, methodName, request, "descending_order = " + descendingOrderParam);
        
        final String orderBy = request.getParameter("order_by");
        Logger.logDebug(this, methodName, request, "order_by = " + orderBy);
        
		// get validate option - optional
		String validateTmp = request.getParameter("validate");
		Logger.logDebug(this, methodName, request, "validate = " + validateTmp);
		if (validateTmp != null && validateTmp.equalsIgnoreCase("true")) {
			validate = true;
		}

		// get criterias - optional - used for bookmark
		JSONObject jsonCriterias = null;
		// The criteria string is parsed before the try block, so malformed JSON or a value that is
		// not a JSON object ends the action with an exception instead of a mediator error.
		String criterias = request.getParameter("criterias");
		if (criterias != null) {
			jsonCriterias = (JSONObject) JSON.parse(criterias);
		}

		// This runs before the paged retrieval below, which reads pageSize.
		getConfigInfo(request); // set page size

		// get connection
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();

		// The mediator is obtained before the try so both catch blocks record errors on the same
		// mediator that is written at the end.
		TeamspaceListMediator workspaceListMediator = (TeamspaceListMediator) getMediator(request);
		try {
			// With no engine connection nothing is queried and no message or error is added, but
			// the empty mediator is still written to the response.
			if (ceConnection != null) {
				// get object store
				ObjectStore objectStore = connection.getObjectStore();

				// create the teamspace service
				P8TeamspaceService workspaceService = new P8TeamspaceService(
						ceConnection, connection.getDomain(), objectStore,
						connection, request);

				// A non-empty workspaceId takes precedence over paging and sorting: one teamspace
				// is fetched with all its data and returned as a single-element list.
				if (workspaceId != null && workspaceId.length() > 0) {
					// retrieve workspace
					Logger.logDebug(this, methodName, request,
							"retrieve workspace by id");
					Teamspace workspace = workspaceService.retrieveTeamspace(
							workspaceId, "allData",
							workspaceType, validate);

					// build list of workspace with single workspace
					List<Teamspace> workspaces = new ArrayList<Teamspace>();
					if (workspace != null) {
						// verify not deleted
						if (workspace.getState().equals(
								"deleted")) {
							workspaceListMediator
									.addError("openTeamspace.error.failed.deleted");
						} else {
							workspaces.add(workspace);
							workspaceListMediator.setTeamspaces(workspaces);
							Logger.logDebug(this, methodName, request,
									"Workpaces were retrieved");
							workspaceListMediator
									.addMessage("workspaces.retrieve.successful");
						}
					} else {
						workspaceListMediator
								.addError("retrieveTeamspace.error.failed");
					}
				} else {
					// retrieve workspaces based on workspace type
					String retrieval;
					String type;
					// The match is case-sensitive: only "template" queries templates with type
					// "all"; every other value, including "Template", queries published instances.
					if (workspaceType.equals("template")) {
						Logger.logDebug(this, methodName, request,
								"query for templates");
						retrieval = "template";
						type = "all";
					} else {
						Logger.logDebug(this, methodName, request,
								"query for instances");
						retrieval = "instance";
						type = "published";
					}

					// page workspaces if requested by client
					List<Teamspace> workspaces;
					if (pageResults) {
						Logger.logDebug(this, methodName, request,
								"retrieving list of paged teamspaces...");

						// The same continuation object is read back after the call, so it must
						// carry the sort order, type and retrieval option in before the query
						// runs.
						P8SearchContinuationData queryData = new P8SearchContinuationData();
						// StringUtils.equals is null-safe and case-sensitive, so only the exact
						// value "true" gives descending order.
						queryData.descending = StringUtils.equals(descendingOrderParam, "true");
                        queryData.orderBy = orderBy;
						queryData.teamspaceType = workspaceType;
						queryData.teamspaceretrievalRetrievalOption = retrieval;

						// return paged list of workspaces
						workspaces = workspaceService.retrieveTeamspacesPaged(
								workspaceType, type, retrieval, queryData,
								pageSize, jsonCriterias, getOffline);

						// A positive itemsToSkip is the only sign of further pages; the whole
						// object is then serialized as the continuation token, and with zero no
						// continuation data is set.
						if (queryData.itemsToSkip > 0) {
							// more results remain, return continuation data
							String data = queryData.saveToString();
							workspaceListMediator.setContinuationData(data);
						}
					} else {
						Logger.logDebug(this, methodName, request,
								"retrieving list of non-paged teamspaces...");

						// return full list of workspaces
						workspaces = workspaceService.retrieveTeamspaces(
								workspaceType, type, retrieval, false,
								getOffline);

						// sort non-paged workspaces
						Collections.sort(workspaces, new Comparator<Teamspace>() {
							// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
							// because uppercase letters have lower code points; a null name throws
							// here and is reported by the Throwable handler.
							public int compare(Teamspace w1, Teamspace w2) {
								return w1.getName().compareTo(w2.getName());
							}
						});
					}
					// The sort index is set for both paged and non-paged lists, but not on the
					// single-teamspace path.
					workspaceListMediator
							.setSortIndex(2);
					workspaceListMediator.setTeamspaces(workspaces);
					Logger.logDebug(this, methodName, request,
							"Workpaces were retrieved");
					workspaceListMediator
							.addMessage("workspaces.retrieve.successful");
				}
			}
		} catch (TeamspaceException te) {
			logFDC(request, response, null, methodName);

			Logger.logError(this, methodName, request, te);
			// A no-access failure maps to the bookmark-specific message; any other teamspace error
			// gets the generic retrieval failure, and both carry the exception text.
			if (te.getErrorID() == TeamspaceException.TEAMSPACE_NO_ACCESS) {
				workspaceListMediator.addError(
						"openTeamspace.error.failed.bookmark",
						te.getMessage());
			} else {
				workspaceListMediator.addError(
						"retrieveTeamspace.error.failed",
						te.getMessage());
			}
		} catch (Throwable e) {
			// Catching Throwable turns failures from the engine or from sorting into a mediator
			// error instead of letting them escape the action.
			logFDC(request, response, null, methodName);

			Logger.logError(this, methodName, request, e);
			if (e instanceof EngineRuntimeException) {
				// Only the engine's access-denied code gets the permissions message, which takes
				// the repository id as its argument instead of the exception text.
				if (((EngineRuntimeException) e).getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
					workspaceListMediator
							.addError(
									"repository.error.nopermissions",
									serverName);
				} else {
					workspaceListMediator.addError(
							"retrieveTeamspace.error.failed",
							e.getMessage());
				}
			} else {
				workspaceListMediator.addError(
						"retrieveTeamspace.error.failed",
						e.getMessage());
			}
		}

		// The write comes after the try, so the client always gets a JSON response holding either
		// results or the recorded errors; the counter is stopped only after that write.
		writeJSONMediator(request, response);
		if (counter != null) {
			counter.stop();
		}
		Logger.logExit((Object) this, methodName, request);
	}

	/**
	 * Validate request
	 * 
	 * @param request
	 *            The HTTP request
	 * @param response
	 *            The HTTP response
	 * @return Boolean whether the request was valid.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry((Object) this, methodName, request);

		String serverName = null;

		// get repositoryId
		serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		
		// used for validate method return
		TeamspaceListMediator workspaceListMediator = (TeamspaceListMediator) getMediator(request);

		// check for server name
		if (serverName == null || serverName.trim().length() < 1) {
			workspaceListMediator.addError(
					"error.parm.null", "repositoryId");
			this.setRequestHasErrors(request, true);
		}

		Logger.logExit((Object) this, methodName, request);
		// The result is read back from the request's error flag rather than from a local variable.
		return !(getRequestHasErrors(request));
	}

	/**
	 * Create a mediator
	 * 
	 * @param request
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is registered on the request as the "mediator" attribute before being
		// returned.
		TeamspaceListMediator workpaceListMediator = new TeamspaceListMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", workpaceListMediator);
		return workpaceListMediator;
	}

	/**
	 * Log FDC data
	 * 
	 * @param request
	 *            The HTTP request
	 * @param response
	 *            The HTTP response
	 * 
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Logs the repository id and the grid configuration parameter at info level so a failure
		// report shows which repository and configuration were involved.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		String configInfo = request.getParameter("service_CM_configInfo");
		Logger.logInfo(this, methodName, request, "configURL = " + configInfo);
	}

}
