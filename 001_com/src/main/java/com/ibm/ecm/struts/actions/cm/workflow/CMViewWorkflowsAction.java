/*
 * Lists every workflow work package that routes the same document as a given work package and
 * returns them as JSON. The decoded workItemId is retrieved first, its item PID is taken, and all
 * work package PIDs for that item are listed and retrieved one by one. The resulting vector goes
 * to a CMViewWorkflowsMediator, which is serialized to the response. All routing calls run under a
 * lock on the datastore, and each retrieval also takes a lock on the connection.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMViewWorkflowsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * View Workflows Action Class
 */
public class CMViewWorkflowsAction extends CMBaseAction 
{

	protected void logFDC( HttpServletRequest request,HttpServletResponse response,Object object1,String methodName ){ return; }

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {return true;}

	/**
	 * Returns null; executeAction creates a CMViewWorkflowsMediator itself.
	 */
	protected BaseMediator createMediator(HttpServletRequest request){ return null; }

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);
        
		request.getSession(false);	
		CMViewWorkflowsMediator wfMediator = new CMViewWorkflowsMediator( request, getResources(request), request.getLocale() );
		
		String workPkgPidString = request.getParameter("workItemId"); //$NON-NLS-1$
		// A missing workItemId makes URLDecoder.decode throw a NullPointerException. Nothing here
		// catches it, so no JSON is written.
		String decodedPid = URLDecoder.decode(workPkgPidString, "UTF-8"); //$NON-NLS-1$
		
		DKDatastoreICM dsICM = getDataStore(request);
		synchronized(dsICM)
		{
			CMConnection connection = getConnection(request);
			getDataStore(request);
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			dkDocRoutingServiceICM.getDocRoutingServiceMgmt();
			DKWorkPackageICM workPkg = (DKWorkPackageICM)dkDocRoutingServiceICM.retrieveWorkPackage(decodedPid, false);
			String itemPidString = workPkg.getItemPidString();
			// If the document is routed in two processes, two PIDs come back here and each is
			// retrieved in turn below.
			String[] workflowPids = dkDocRoutingServiceICM.listWorkPackagePidStringsWithItem(itemPidString);
			Vector workPackageVec = new Vector(); 
			// Locks nest in a fixed order, datastore first and connection second, around each
			// retrieval.
			for(int i=0; i< workflowPids.length; i++)
			{
				synchronized (connection)
				{
					workPackageVec.add((DKWorkPackageICM)dkDocRoutingServiceICM.retrieveWorkPackage( workflowPids[i], false ));
				}
			}
			wfMediator.setWorkPkgVec(workPackageVec);
			
			// There is no try/catch, so any failure above propagates out of executeAction before
			// this point and no reply body is written.
			response.setContentType( "text/json" ); //$NON-NLS-1$
			OutputStream os = response.getOutputStream();
			os.write(wfMediator.toJSONString().getBytes("UTF8")); //$NON-NLS-1$
			os.close();
				
			Logger.logExit(this, methodName, request);
		}
	}
	
}
