/*
 * Lists the worklist names the document routing service exposes, sorts them by the request
 * locale's collation, and filters them with the optional worklist_desc search string. It reports
 * the count against getMaxWorklists and returns the list through a CMWorkListMediator as JSON. The
 * work runs while holding the datastore object's monitor. A DKException becomes a privilege error
 * or a general error on the mediator.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMWorkListMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.text.Collator;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is responsible for getting the worklists for the current user logged in.
 * 
 * 
 */

public class CMGetWorkListsAction extends CMBaseAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		String worklistSearch = request.getParameter("worklist_desc"); // worklist Search String
		Logger.logDebug(this, methodName, request, "worklistSearch = " + worklistSearch);

		CMWorkListMediator worklistMediator = (CMWorkListMediator) getMediator(request);

		DKDatastoreICM dsICM = getDataStore(request);
		
		synchronized (dsICM) {
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = dkDocRoutingServiceICM.getDocRoutingServiceMgmt();

			int worklistSize = 0;
			try {
				Logger.logDebug(this, methodName, request, "Retrieving worklists from the OOAPIs");

				// order the worklists alphabetically
				String[] worklistNames = dkDocRoutingServiceMgmtICM.listWorkListNames();
				// A Collator for the request locale orders the names by that language's rules, not
				// by raw character codes.
				Arrays.sort(worklistNames, Collator.getInstance(request.getLocale()));
				
				// get all the worklists
				worklistSize = worklistNames.length;
				// Filtering by the worklist_desc search string happens after sorting.
				Vector myWorklists = CMUtil.getFilteredWorklists(worklistSearch, worklistNames, request);

				// get the worklist count.
				worklistSize = myWorklists.size();

				// Limit to the max worklists allowed.
				if (worklistSize > 0) {
					// For example, 120 filtered worklists with a maximum of 100 produce the
					// maxWorklists message with 120 and 100, and the count becomes 100; the full
					// vector is still passed to the mediator below.
					if (worklistSize > getMaxWorklists()) {
						worklistMediator.addMessage("worklist.mywork.retrieve.successful.maxWorklists", Integer.valueOf(worklistSize),
								Integer.valueOf(getMaxWorklists()));
						// Set worklist count to max allowed
						worklistSize = getMaxWorklists();
					} else {
						worklistMediator.addMessage("worklist.mywork.retrieve.successful", Integer.valueOf(worklistSize),
								Integer.valueOf(getMaxWorklists()));
					}
				} else {
					worklistMediator.addWarning("worklist.mywork.error.noworklists");
				}
				// Receives the capped count of worklists, not the configured maximum.
				worklistMediator.setMaxWorklists(worklistSize);
				worklistMediator.setWorklistsVec(myWorklists);
				// The routing service is handed to the mediator with the list.
				worklistMediator.setDkDocRoutingServiceICM(dkDocRoutingServiceICM);
			} catch (DKException e) {
				Logger.logError(this, methodName, request, e);
				logFDC(request, response, null, methodName);
				if (e.errorCode() == 7917) { // privilege error: user not authorized
					worklistMediator.addError("worklist.mywork.error.privilege");
				} else {
					worklistMediator.addError("error.exception.general", e.getMessage());
				}
			}

			// Also reached after a caught DKException, so the error added above is returned in the
			// JSON.
			writeJSONMediator(request, response);

		}
		Logger.logExit(this, methodName, request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet
	 * .http.HttpServletRequest)
	 */

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is stored under the request attribute "mediator", as in the step processor
		// action.
		CMWorkListMediator worklistMediator = new CMWorkListMediator(request, getResources(request), request.getLocale());

		request.setAttribute("mediator", worklistMediator);

		return worklistMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// Logs only the search string, at info level, when a worklist listing fails.
		String worklistSearch = request.getParameter("worklist_desc"); // worklist Search String
		Logger.logInfo(this, methodName, request, "worklistSearch = " + worklistSearch);
	}

}
