/*
 * Answers a request for the actions available on one work package. It decodes the workItemId
 * parameter and loads the package through the document routing service. It then finds the
 * package's current work node, loads that node's named action list and hands it to the mediator,
 * which is written out as JSON. All routing calls and the response write run while holding the
 * lock of the request's datastore object. Routing failures become mediator errors rather than
 * exceptions, so the JSON is written in both cases.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMGetActionListMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKWorkFlowActionListICM;
import com.ibm.mm.sdk.common.DKWorkNodeICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests for retrieving the actions that can be performed on a work
 * package. The mediator used for this is <code>CMGetActionListMediator</code>.
 * This action expects the following input parameter in the request:
 * workItemId: the persistent identifier of the work package
 */
public class CMGetActionListAction extends CMBaseAction {

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
				 		
		String workPkgPID = request.getParameter("workItemId");

		Logger.logDebug(this, methodName, request, "WorkPkg PID = "+workPkgPID);

		CMGetActionListMediator actionListMediator = (CMGetActionListMediator) getMediator(request);
		DKDatastoreICM dsICM = getDataStore(request);
		
		// Other threads that synchronize on the same datastore object wait until both the lookup
		// and the JSON write have finished.
		synchronized(dsICM)
		{
			
			
			try
			{
				DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
				DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = dkDocRoutingServiceICM.getDocRoutingServiceMgmt();
			
				String 	pidString = request.getParameter("workItemId");
				// The identifier arrives URL-encoded, and decoding it as UTF-8 turns sequences
				// such as %2B back into the characters the routing service expects.
				String decodedPidString = URLDecoder.decode(pidString, "UTF-8");
				
				Logger.logDebug(this, methodName, request, "PID>" + decodedPidString);
			
				DKWorkPackageICM workPkg = dkDocRoutingServiceICM.retrieveWorkPackage(decodedPidString, false );
				DKWorkNodeICM     workNode = dkDocRoutingServiceMgmtICM.retrieveWorkNode(workPkg.getWorkNodeName());
				
				// When no node comes back, the mediator gets no action list, and the response
				// carries neither a list nor an error.
				if (workNode == null)
				{
					Logger.logDebug(this, methodName, request,
							"Work node is null for work node named: " + workPkg.getWorkNodeName());
				}
				else
				{

					DKWorkFlowActionListICM actionList = dkDocRoutingServiceMgmtICM
							.retrieveWorkFlowActionList(workNode.getActionList());
					// A null action list is skipped in the same way, leaving the mediator without
					// a list.
					if (actionList != null)
						actionListMediator.setActionList(actionList);
				}				
				
			}// end try 
			catch (DKException e)
			{
				Logger.logError(this, methodName, request, e);
				logFDC(request, response, null, methodName);
				// An error id of 0 is reported as the server being unavailable; any other id
				// passes the exception message on to the general error.
				if (e.getErrorId()==0)
					actionListMediator.addError("error.server.unavailable");
				else
					actionListMediator.addError("error.exception.general", e.getMessage());
			}
			
			writeJSONMediator(request, response);
		
		}// end synch
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Every request is accepted, so executeAction reads workItemId without any earlier check.
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMGetActionListMediator actionListMediator = new CMGetActionListMediator(request, getResources(request), request.getLocale());
		// The mediator is also stored under the request attribute "mediator".
		request.setAttribute("mediator", actionListMediator);
		return actionListMediator;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// Only the work package identifier is recorded as first-failure data, at info level.
		String workPkgPID = request.getParameter("workItemId");
		Logger.logInfo(this, methodName, request, "WorkPkg PID = "+workPkgPID);
	}
}
