/*
 * Takes one or more work items out of their workflow by terminating each one's process. The items
 * arrive as numbered parameters workItemId0, workItemId1 and so on. Before anything is terminated,
 * the document tied to the first work package is checked, and if another user has it checked out
 * the request ends with a locked-by error. The outcome, an error or a success message, is returned
 * as JSON through the mediator.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This class represents the action to remove items from workflow.
*/
public class CMRemoveFromWorkflowAction extends CMBaseAction {
	
	public CMRemoveFromWorkflowAction(){
		
	}
	
	/**
	 * Executes this action
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		getResources(request);
		BaseMediator mediator = getMediator(request);
		
		DKDatastoreICM dsICM=getDataStore(request);
		synchronized(dsICM) {
			try{
				DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			
				// get all pids
				int pidCounter=0;
				// Only the first work item's document goes through the checkout test below; later
				// items are terminated without it.
				String pidString=request.getParameter("workItemId"+pidCounter); //$NON-NLS-1$
				
				// check for document items
				DKWorkPackageICM workPackage = dkDocRoutingServiceICM.retrieveWorkPackage(pidString, false);		
				String docId = workPackage.getItemPidString();
				
				// are document items associated to workflow work packages
				if(docId != null && docId.length() > 0) {
					DKDatastoreExtICM dsExt = getDataStoreExt(request);
					if (dsICM != null && dsICM.isConnected() && dsExt.isSupported("checkIn")) { //$NON-NLS-1$
						
						DKDDO icmddo = dsICM.createDDOFromPID(docId);
						
				   		if (dsExt.isCheckedOut(icmddo)) {
				   			// check user
				   			String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
				   			String loggedOnUserid = dsExt.getDatastore().userName();
							// User ids are compared ignoring case, so a checkout by the logged-on
							// user does not block removal.
							if (!checkedOutUserid.equalsIgnoreCase(loggedOnUserid))	{
								mediator.addError("process.error.exception.taskislockedby", checkedOutUserid); //$NON-NLS-1$
								writeJSONMediator( request, response);
								return;
							}
				   		}
				   		else {
							Logger.logDebug(this, methodName, request, "item not checked out"); //$NON-NLS-1$
							Logger.logDebug(this, methodName, request, "user name currently logged on="+dsExt.getDatastore().userName()); //$NON-NLS-1$
	    				}	
			   		}
				}
				
				// pidCounter is raised before the log line, so workItemId0 is logged as PID1. The
				// loop ends at the first missing numbered parameter: with workItemId0 and
				// workItemId2 but no workItemId1, only the first item is terminated.
				while(pidString!=null){
					pidCounter++;
					Logger.logDebug(this, methodName, request, "PID" + pidCounter + ">"+pidString); //$NON-NLS-1$ //$NON-NLS-2$
					dkDocRoutingServiceICM.terminateProcess(pidString);
					pidString=request.getParameter("workItemId"+pidCounter); //$NON-NLS-1$
				}
	            
            } catch(DKException e) {
        		logFDC(request, response, null, methodName);
        		Logger.logError(this, methodName, request, e);
        		
        		// missing privilege to remove the work items
        		if (e.getErrorId() == 3688) {
        			mediator.addError( "worklist.removeworkflow.error.privilege" ); //$NON-NLS-1$
        		} else {
        			// Any other error leaves the method; terminateProcess calls that completed
        			// before the failure are not undone here.
        			throw e;
        		}
 			}
			
			// Check whether mediator contains error message. Add additional success message if no error
			if (mediator.getErrors() == null || (mediator.getErrors() != null && mediator.getErrors().isEmpty())) {
				// A success message is added only when the mediator holds no errors, so the
				// privilege error suppresses it.
				mediator.addMessage("worklist.removeworkflow.successful"); //$NON-NLS-1$
			}
			writeJSONMediator(request, response );
			Logger.logExit(this, methodName, request);
		}
	}

	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object param, String methodName) {
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator baseMediator = new BaseMediator( request, getResources(request), request.getLocale() );
		request.setAttribute( "mediator", baseMediator ); //$NON-NLS-1$
		return baseMediator;
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response){
		return true;
	}
}
