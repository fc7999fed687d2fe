/*
 * Resumes the workflow processes of one or more work items passed as numbered parameters
 * workItemId0, workItemId1 and so on. The document tied to the first work package is checked
 * first, and a checkout by another user ends the request with a locked-by error. Each item is then
 * resumed in turn; failures are logged and collected rather than stopping the loop. The first
 * failure is rethrown at the end, otherwise a success message is written as JSON.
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
* This class represents the action to resume processes in a work package.
*/
public class CMResumeWorkflowAction extends CMBaseAction {
	
	public CMResumeWorkflowAction(){
		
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

			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
		        
			// get all pids
			int pidCounter=0;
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
						// User ids are compared ignoring case; only a checkout by a different user
						// blocks the request.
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
			
			DKException firstResumeError = null;
			// pidCounter is raised before the log line, so workItemId0 is logged as PID1; the loop
			// stops at the first numbered parameter that is missing.
			while(pidString!=null){
				pidCounter++;
				Logger.logDebug(this, methodName, request, "PID" + pidCounter + ">"+pidString); //$NON-NLS-1$ //$NON-NLS-2$
				// Each resume has its own try, so one failing item does not keep later items from
				// being attempted.
				try{
					dkDocRoutingServiceICM.resumeProcess(pidString);
				}catch (DKException e) {
					// log and continue with the next work item
					Logger.logError(this, methodName, request, e);
					if (firstResumeError == null) {
						firstResumeError = e;
					}
				}
				pidString=request.getParameter("workItemId"+pidCounter); //$NON-NLS-1$
			}
			
			// Only the first failure is rethrown after every listed item was attempted; later
			// failures are only logged, and no JSON is written by this method in that case.
			if (firstResumeError != null) {
				throw firstResumeError;
			}
			// Check whether mediator contains error message. Add additional success message if no error
			if( mediator.getErrors() == null || (mediator.getErrors() != null && mediator.getErrors().isEmpty())) {
				mediator.addMessage( "worklist.resumeworkflow.successful" ); //$NON-NLS-1$
			}
			writeJSONMediator( request, response );
			Logger.logExit( this, methodName, request );
		}
	}

	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object param, String methodName) {
	}

	protected BaseMediator createMediator( HttpServletRequest request ) {
		BaseMediator baseMediator = new BaseMediator( request, getResources(request), request.getLocale() );
		request.setAttribute( "mediator", baseMediator ); //$NON-NLS-1$
		return baseMediator;
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response){
		return true;
	}
}
