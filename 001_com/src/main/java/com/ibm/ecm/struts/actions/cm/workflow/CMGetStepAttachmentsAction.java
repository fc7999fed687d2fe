/*
 * Looks up the work package named by the workItemId parameter and stores on the mediator its work
 * item id, the pid of the item it routes and the repository id. It then retrieves that item and
 * flags on the mediator whether it is a folder, and writes the mediator out as JSON. All datastore
 * calls run while holding the datastore object's monitor. Any failure is rethrown rather than
 * recorded on the mediator, so on error no JSON is written here.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMStepAttachmentsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetStepAttachmentsAction extends CMBaseAction
{
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Get parameters from the request
		String workPkgPidString = request.getParameter("workItemId");
	  	String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, 
				methodName,
				request, 
				"repositoryId = " + repositoryId);

	  	CMStepAttachmentsMediator mediator = (CMStepAttachmentsMediator) getMediator(request);
	  
		DKDatastoreICM dsICM = getDataStore(request);
		// go ahead and lock the datastore to reduce the chance for problems
		synchronized (dsICM)
		{
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			getDKDocRoutingServiceMgmtICM(request);
			
			try 
			{
				// retrieve work package
				DKWorkPackageICM workPkg = dkDocRoutingServiceICM.retrieveWorkPackage(workPkgPidString, false);
				String itemPid = workPkg.getItemPidString();
						
				mediator.setWorkItemId(workPkgPidString);
				mediator.setDocId(itemPid); 
				mediator.setRepositoryId(repositoryId);

		        CMConnection connection = getConnection(request);
				// The item is fetched with attributes, checkout details, parts and one level of
				// children, but without content or the ACL name. Parts are limited to core
				// attributes only when CMBaseUtil reports that both the API and the server are at
				// or above the given level.
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.basePropertyAclName(false);
				dkRetrieveOptions.resourceContent(false);
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				dkRetrieveOptions.partsList(true);
				dkRetrieveOptions.partsAttributes(true);
				// only want the parts that are specific to the object type
				if ( CMBaseUtil.apiAndServerVersionAtOrNewer(dsICM, 8, 4, 2, 2))
				{
					dkRetrieveOptions.behaviorPartsAttributesCoreOnly(true);
				}
				dkRetrieveOptions.childListOneLevel(true);
				dkRetrieveOptions.childAttributes(true);
				
		        CMItem item = connection.retrieveItem(itemPid, request, dkRetrieveOptions);
		        // The flag is set only when the MIME type is exactly the string "folder"; for any
		        // other value it is left as the mediator's default.
		        if (item.getMimeType().equals("folder")) 
		        {
		        	mediator.setAttachmentsIsFolder(true);
		        }
			} 
			catch (Exception e)
			{
				// logFDC here is empty. The failure is passed on to the caller to report.
				logFDC(request, response, null, methodName);
				// Rethrowing skips writeJSONMediator below, so the failure is reported by whatever
				// calls executeAction.
				throw e;
			}
		}

		// Write out the mediator
		writeJSONMediator(request, response);		
	}

	/**
	 * The mediator is stored under the "mediator" request attribute before it is returned to the
	 * caller.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMStepAttachmentsMediator mediator = new CMStepAttachmentsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	/**
	 * No request checks are made here, so a missing workItemId reaches retrieveWorkPackage
	 * unchanged.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}	

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {			
	}
}
