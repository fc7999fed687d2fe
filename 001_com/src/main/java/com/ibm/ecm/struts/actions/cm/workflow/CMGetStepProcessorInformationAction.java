/*
 * Handles a request to open a workflow work item. It decodes the work item id from the request,
 * retrieves that work package and the item it routes, and checks the item out for the logged-on
 * user when nobody holds it. If another user holds the item, it adds an error naming that user. A
 * mediator created per request collects the lock status and any errors, and it is written as JSON
 * at the end. All datastore work runs while holding the datastore object's monitor, so requests
 * that share that datastore object take turns.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMStepProcessorInformationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for getting the step processor's workflow information and mediating to the end user.
 * 
 * This could include checking out the item, if it is required.
 * 
 */
public class CMGetStepProcessorInformationAction extends CMBaseAction {

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Each call builds a fresh mediator and replaces the request attribute "mediator", so the
		// instance executeAction fills is the one stored on the request.
		CMStepProcessorInformationMediator mediator = new CMStepProcessorInformationMediator(request, getResources(request), request.getLocale());

		request.setAttribute("mediator", mediator);

		return mediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String sMethodName = "executeAction";
		Logger.logEntry(this, sMethodName, request);

		// Calls createMediator directly instead of getMediator, so the mediator populated below is
		// the one just placed on the request.
		CMStepProcessorInformationMediator mediator = (CMStepProcessorInformationMediator) createMediator(request);
		String sWorkPkgPidString = request.getParameter("workItemId");
		Logger.logDebug(this, sMethodName, request, "workPkgPidString = " + sWorkPkgPidString);

		// The id arrives URL-encoded and is decoded as UTF-8 before it is used as a work package
		// PID.
		String sDecodedPid = URLDecoder.decode(sWorkPkgPidString, "UTF-8");
		Logger.logDebug(this, sMethodName, request, "decodedPid = " + sDecodedPid);

		DKDatastoreICM dsICM = getDataStore(request);
		// Routing-service retrieval, check-out and writing the response all happen while this
		// monitor is held.
		synchronized (dsICM) {
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			DKWorkPackageICM workPkg = (DKWorkPackageICM) dkDocRoutingServiceICM.retrieveWorkPackage(sDecodedPid, false);
			String sItemPidString = workPkg.getItemPidString();

			DKDatastoreExtICM dsExt = getDataStoreExt(request);
			if (dsICM != null) {
				// Check-out is attempted only on a connected datastore whose extension reports
				// "checkOut" as supported; otherwise the response carries no lock information.
				if (dsICM.isConnected() && dsExt.isSupported("checkOut")) {
					try {
						DKDDO icmddo = (DKDDO) dsICM.createDDOFromPID(sItemPidString);
						String loggedOnUserid = dsExt.getDatastore().userName();
						Logger.logDebug(this, sMethodName, request, "user name currently logged on =" + loggedOnUserid);
						// Defaults to the logged-on user, which covers the branch where this
						// request performs the check-out itself.
						String lockedByUserid = loggedOnUserid;
						if (!dsExt.isCheckedOut(icmddo)) {
							dsExt.checkOut(icmddo);
							Logger.logDebug(this, sMethodName, request, "item is being checked out " + sItemPidString);
						} else {
							// check who has the item checked out
							String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
							Logger.logDebug(this, sMethodName, request, "allready checked out by =" + checkedOutUserid);
							lockedByUserid = checkedOutUserid;
							// Names are compared case-insensitively, so an item already checked
							// out by the same user produces no error and is still reported as
							// locked by that user.
							if (!checkedOutUserid.equalsIgnoreCase(loggedOnUserid)) {
								mediator.addError("process.error.exception.taskislockedby", checkedOutUserid);
							}
						}
						// Reached both when this call checked the item out and when it was already
						// checked out. The user recorded is the one holding the check-out.
						mediator.setItemLocked(true);
						mediator.setItemLockedByUser(lockedByUserid);
					} catch (Exception e) {
						// Any failure in the check-out block becomes a general error on the
						// mediator instead of propagating, so the JSON response below is still
						// written.
						logFDC(request, response, null, sMethodName);
						Logger.logError(this, sMethodName, request, e);
						mediator.addError("error.exception.general", e.getMessage());
					}
				}
			}
			writeJSONMediator(request, response);
			Logger.logExit(this, sMethodName, request);
		}
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String sMethodName) {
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
}
