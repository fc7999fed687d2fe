/*
 * Locks one or more Box items named by the repeated "docid" request parameter and returns their
 * item info as JSON through a search-results mediator. validateRequest must pass first; it needs a
 * repositoryId and at least one docid. createMediator hands the mediator the request's Box
 * connection. executeAction then locks each item in turn and adds a message chosen by count. It
 * turns any exception into a mediator error unless BoxUtil reports the connection as lost, and
 * writes the response after the try block even when locking failed.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that handles locking a Box item.
 */
public class BoxLockAction extends BoxBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with IBM Corporation";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);

		/*
		 * Get request parameters
		 */
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		// Prepare for monitoring
		MonitoringCounter monitoringCounter = new PchUserMonitoringCounter(serverName,
				PCHCounters.CHECKOUT_DOCUMENT);
		// The counter is started before any Box call so the timing covers the whole lock run.
		// Locks are counted under the checkout-document counter.
		monitoringCounter.start();

		BoxSearchResultsMediator mediator = (BoxSearchResultsMediator) getMediator(request);
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
				.getRepositoryConfig(request);

		String entityName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "entityName = " + entityName);
		String[] itemIDs = request.getParameterValues("docid");
		// Reading length here assumes validateRequest already rejected a missing docid; a null
		// array would throw before the try block.
		Logger.logDebug(this, methodName, request, " number of docids:" + itemIDs.length);

		mediator.setServerName(serverName);

		try {
			BoxConnection connection = getConnection(request);

			// keep track of lockedItems
			ArrayList<BoxItem.Info> lockedItems = new ArrayList<BoxItem.Info>();

			/*
			 * Lock the requested documents
			 */

			int numLocked = 0;
			// If a lockFile call throws, the loop stops at that item and control jumps to the
			// catch. setItems and the success messages are then skipped, even for items locked
			// earlier in the loop.
			for (String key : itemIDs) {
				key = BoxUtil.getObjectIdentity(key);
				lockedItems.add(BoxUtil.lockFile(repositoryConfig, connection.getConnection(), key));
				++numLocked;
			}

			// Update the return set
			mediator.setItems(lockedItems);

			// Example: three docids all locked gives numLocked = 3, which selects
			// "document.checkout.multi.success" with the argument "3". A single docid selects the
			// single-success message.
			if (itemIDs.length > 1) {
				if (numLocked == 1) {
					mediator.addMessage("document.checkout.multi.success.single");
				} else if (numLocked > 1) {
					mediator.addMessage("document.checkout.multi.success",
							String.valueOf(numLocked));
				}
			} else {
				// if only one item and it was successfully locked
				if (numLocked == 1) {
					mediator.addMessage("document.checkout.single.success");
				}
			}
		} catch (Exception e) {

			// The mediator is passed in, so a lost connection is handled by BoxUtil and no FDC log
			// or general error is added here.
			if (!BoxUtil.isConnectionLost(e, mediator)) {
				// Log FDC information
				logFDC(request, response, null, methodName);

    			// A Box API failure also gets its error details recorded before the generic error
    			// message is added.
    			if (e instanceof BoxAPIException) {
					getErrorJSON(request, methodName, (BoxAPIException) e);
				}

				mediator.addError("error.exception.general", e.getMessage());

			}
		}
		// Written outside the try so the client always receives a JSON body carrying either the
		// locked items or the errors.
		writeJSONMediator(request, response);

		monitoringCounter.stop();
		Logger.logExit(this, methodName, request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		String methodName = "validateRequest";

		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
		String[] itemIDs = request.getParameterValues("docid");

		// Validate Server
		if (!validateParam(serverName)) {
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		// Validate itemIDs
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: itemIds");

		// Both checks run without returning early, so a request missing both repositoryId and
		// docid reports both errors together.
		if (itemIDs == null || itemIDs.length == 0) {
			mediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		// The result comes from the request's error flag, so an error set earlier on the same
		// request also fails validation.
		return !getRequestHasErrors(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest
	 * )
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is built around the same connection that executeAction later fetches with
		// getConnection.
		BoxConnection connection = getConnection(request);
		BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(request,
				getResources(request), request.getLocale(), connection);
		return mediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
			String methodName) {
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);

		String[] itemIDs = request.getParameterValues("docid");
		// Called from the catch in executeAction, so docid is assumed present; validation has
		// already required it.
		Logger.logDebug(this, methodName, request, " number of docids:" + itemIDs.length);
	}

}
