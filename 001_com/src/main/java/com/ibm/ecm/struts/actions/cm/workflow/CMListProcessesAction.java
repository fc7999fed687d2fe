package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMProcessUserMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDatastoreAdminICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreAdmin;
import com.ibm.mm.sdk.common.dkDatastoreDef;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.net.URLDecoder;
import java.text.Collator;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the processes, the user names and the default process, owner and priority for starting or
 * editing workflow on work packages.
 */
public class CMListProcessesAction extends CMBaseAction {
		
	/**
	 * Executes this action
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
	    String workPkgPID=request.getParameter("workItemId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "WorkPkg PID = "+workPkgPID);
 	    String actionVal=request.getParameter("start_edit_action"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Called from  = "+actionVal);
		// Steps are left out of the process list unless includeSteps is sent.
		boolean includeSteps = getBooleanRequestParameter(request, "includeSteps", false); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Include steps? " + includeSteps);
		
		CMProcessUserMediator processUserMediator = (CMProcessUserMediator) this.getMediator(request);
		processUserMediator.setIncludeSteps(includeSteps);
		
		DKDatastoreICM dsICM=getDataStore(request);
		// Lookups run while holding the lock on the session's datastore object. The JSON is
		// written inside the same lock.
		synchronized(dsICM) {
			try{
			DKDatastoreICM dkDatastoreICM = getDataStore(request);
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = dkDocRoutingServiceICM.getDocRoutingServiceMgmt();
				
			// Call DKDocRoutingServiceMgmtICM.listProcesses
			Logger.logDebug(this, methodName, request, "Begin Listing Processes"); //$NON-NLS-1$
			dkCollection processes = dkDocRoutingServiceMgmtICM.listProcesses();
			processUserMediator.setProcessColl(processes);
			Logger.logDebug(this, methodName, request, "End Listing Processes"); //$NON-NLS-1$
			
			// Populate the "Owner" combo with a list of users from the database
			// Note:  This list will only be generated if the logged in user has the privilege to query users
			Logger.logDebug(this, methodName, request, "Begin Listing Users"); //$NON-NLS-1$
			dkDatastoreDef dsDef = dkDatastoreICM.datastoreDef();
			dkDatastoreAdmin dsAdm = dsDef.datastoreAdmin();
			DKDatastoreAdminICM dsAdminICM = (DKDatastoreAdminICM) dsAdm;
			DKUserMgmtICM userMgmt = (DKUserMgmtICM) (Object) dsAdminICM.userManagement();
			String[] userNames = null;

			// User names are fetched in their own try block, so a missing privilege (error 3688)
			// only leaves userNames null and the processes are still returned.
			try {
				userNames = userMgmt.listUserNames();
				
				// sort the user names for the request locale
				Arrays.sort(userNames, Collator.getInstance(request.getLocale()));
				
			} catch (DKException e) {
				logFDC(request, response, null, methodName);
				// Other DKException ids are also absorbed here. They are logged through logFDC,
				// and users stay null.
				if (e.getErrorId() == 3688) {
					// no privilege to query the user names
					Logger.logDebug(this, methodName, request, "No privilege to query all users"); //$NON-NLS-1$
				}
			}
			processUserMediator.setUsers(userNames);
			Logger.logDebug(this, methodName, request, "End Listing Users"); //$NON-NLS-1$
			
			// Stays "100" unless edit_action asks for the values shared by the selected packages.
			String defaultPriority = "100"; //$NON-NLS-1$
		    if (actionVal != null && actionVal.equals ("edit_action" )) //$NON-NLS-1$
		    {
		   		// Get the first PID and find out the common process name and priority
		   		// among all the selected work packages
		   	    int pidCounter=0;
		        // In edit mode, workItemId0 must be present. Its package seeds the common process,
		        // priority and owner.
		        String pidString=request.getParameter("workItemId"+pidCounter); //$NON-NLS-1$
			    String decodedPidString = URLDecoder.decode(pidString, "UTF-8"); //$NON-NLS-1$
			    Logger.logDebug(this, methodName, request, "PID" + pidCounter + ">" +decodedPidString); //$NON-NLS-1$ //$NON-NLS-2$
			    DKWorkPackageICM workPkg = dkDocRoutingServiceICM.retrieveWorkPackage(decodedPidString,false);
			    String defaultProcess = workPkg.getProcessName();
			    defaultPriority = String.valueOf(workPkg.getPriority());
			    String defaultOwner = workPkg.getOwner();
			    
			    pidCounter++;
			    pidString = request.getParameter("workItemId"+pidCounter);  //$NON-NLS-1$
			    // Reads workItemId1, workItemId2 and so on, up to the first missing or empty
			    // index. With indices 0, 1 and 3 sent, only 0 and 1 are read.
			    while(pidString!=null && pidString.length()>0){
			    	decodedPidString = URLDecoder.decode(pidString, "UTF-8"); //$NON-NLS-1$
			    	Logger.logDebug(this, methodName, request, "PID" + pidCounter + ">" +decodedPidString); //$NON-NLS-1$ //$NON-NLS-2$
			    	workPkg = dkDocRoutingServiceICM.retrieveWorkPackage(decodedPidString,false);
				    // A field keeps its value only while every package agrees on it, ignoring
				    // case. Once a package differs, the field becomes "". For example, priorities
				    // 100, 100 and 50 give "".
				    defaultProcess = workPkg.getProcessName().equalsIgnoreCase(defaultProcess) ? defaultProcess : "";
				    defaultPriority = String.valueOf(workPkg.getPriority()).equalsIgnoreCase(defaultPriority) ? defaultPriority : ""; 
				    defaultOwner = workPkg.getOwner().equalsIgnoreCase(defaultOwner) ? defaultOwner : "";
	   			    pidCounter++;
				    pidString = request.getParameter("workItemId"+pidCounter);  //$NON-NLS-1$
	     	}
			    
	         // common process name and owner of the selected work packages
	         processUserMediator.setProcessName(defaultProcess);
	         processUserMediator.setOwner(defaultOwner);  		
	         } // bulk update

		    // Priority of 100 is the default
		    processUserMediator.setPriority(defaultPriority);
						
			} catch (DKException e) {
				Logger.logError(this, methodName, request, e);
				logFDC(request, response, null, methodName);
				// Error id 0 is reported as the server being unavailable. Any other id is reported
				// with the exception message.
				if( e.getErrorId() == 0 ) {
					processUserMediator.addError( "error.server.unavailable" ); //$NON-NLS-1$
				}
				else {
					processUserMediator.addError( "error.exception.general",  e.getMessage()); //$NON-NLS-1$
				}
			}
			
			// Write the mediator to the output as JSON
			writeJSONMediator( request, response );
		} // dsICM
		Logger.logExit( this, methodName, request );
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response){
		return true;
	}
	
	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator baseMediator = new CMProcessUserMediator( request, getResources(request), request.getLocale() );
		// The mediator is also stored as the request attribute "mediator".
		request.setAttribute( "mediator", baseMediator ); //$NON-NLS-1$
		return baseMediator;
	}
	
	/**
	 * Places info in the FFDC log
	 * @param params Parameters from the action mapping, may be null
	 * @param methodName Name of the method where the error was encountered
	 */
	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object param, String methodName){
		String workPkgPID=request.getParameter("workItemId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "WorkPkg PID = "+workPkgPID);
 	    String actionVal=request.getParameter("start_edit_action"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Called from  = "+actionVal);
	}
}
