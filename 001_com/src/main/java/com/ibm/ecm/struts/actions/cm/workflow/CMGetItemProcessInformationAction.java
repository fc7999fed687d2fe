/*
 * Returns the workflow state of one document. It lists the pids of the work packages linked to the
 * item given in docId, retrieves each package, and passes the list to a
 * CMGetItemProcessInformationMediator that is written as JSON.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMGetItemProcessInformationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get the work pkg ids for the docid and get the details for each work pkg id
 * .
 * 
 */
public class CMGetItemProcessInformationAction extends CMBaseAction {

	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// createMediator is called directly, so a new mediator replaces any stored under the
		// "mediator" request attribute.
		CMGetItemProcessInformationMediator mediator = (CMGetItemProcessInformationMediator) createMediator(request);

		String itemPidString = request.getParameter("docId");

		DKDatastoreICM dsICM = getDataStore(request);

		List<DKWorkPackageICM> workpkgList = new ArrayList<DKWorkPackageICM>();
		synchronized (dsICM) { 

			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);

			// The list keeps the order of the returned pid array; each package is retrieved with
			// the same false flag used by the other workflow actions here.
			String workpkgids[] = dkDocRoutingServiceICM
					.listWorkPackagePidStringsWithItem(itemPidString);

			for (int i = 0; i < workpkgids.length; i++) {
				DKWorkPackageICM workPkg = dkDocRoutingServiceICM
						.retrieveWorkPackage(workpkgids[i], false);
				workpkgList.add(workPkg);

			}

			mediator.setWorkPkgList(workpkgList);
			// The reply is written while the datastore lock is still held.
			writeJSONMediator(request, response);

		}

	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {

	}

	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	/**
	 * Builds the process-information mediator and registers it under the request attribute
	 * "mediator".
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMGetItemProcessInformationMediator mediator = new CMGetItemProcessInformationMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

}
