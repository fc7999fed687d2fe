/*
 * Stores user-edited workflow variable values on one work package. executeAction gathers every
 * request parameter prefixed wfvar_name into a collection of name/value pairs, then, while holding
 * the datastore lock, passes that collection with the workItemId parameter to
 * setWorkPackageContainerData. The response is JSON from a BaseMediator carrying either a success
 * message or the error text of any exception, so failures are reported in the response rather than
 * thrown.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMSetWorkflowVariablesAction extends CMBaseAction {
	
	/**
	 * Has an empty body; it is called first inside the locked block.
	 */
	private void setJWTAttributes (HttpServletRequest request) throws Exception {
				
	}
		
	/**
	 * Executes this action
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		request.getSession(false);
	    String workpackagePID=request.getParameter("workItemId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "PID = "+workpackagePID);
		dkCollection userVars = new DKSequentialCollection();
		int processVarCounter=1;
	
		String pName;
		// Each parameter whose name starts with wfvar_name becomes one pair, named by the rest of
		// the parameter name. For example wfvar_nameAmount=42 yields the pair (Amount, 42), while
		// a parameter named exactly wfvar_name yields an empty name.
		for(Enumeration<?> en= request.getParameterNames();en.hasMoreElements();){
			pName = (String)en.nextElement();
			if(pName.startsWith("wfvar_name")){ //$NON-NLS-1$
				String workflowVarName = pName.substring("wfvar_name".length()); //$NON-NLS-1$
				String workflowVarValue = request.getParameter(pName);
				Logger.logDebug(this, methodName, request, workflowVarName + "\t" + workflowVarValue);//$NON-NLS-1$
				DKNVPair pair = new DKNVPair(workflowVarName, workflowVarValue);
				userVars.addElement(pair);
				processVarCounter++;
		    }
		}
		// Created before the lock so that both the success path and the failure path can write to
		// the same mediator.
		BaseMediator setProcessVarsMediator = new BaseMediator(request, getResources(request), request.getLocale());
		DKDatastoreICM dsICM=getDataStore(request);
		synchronized(dsICM) {
			try{
			setJWTAttributes(request);
			getConnection(request);
		    getDataStore(request);
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			dkDocRoutingServiceICM.getDocRoutingServiceMgmt();
				
			Logger.logDebug(this, methodName, request, "workpackagePID = " + workpackagePID); //$NON-NLS-1$
			// Set the user changed process variables
			dkDocRoutingServiceICM.setWorkPackageContainerData(workpackagePID, userVars);
       		
			// The success message is reached only when the container data call returns without an
			// exception.
			setProcessVarsMediator.addMessage("docrouting.setprocessvars.successful");//$NON-NLS-1$
			response.setContentType("text/json");
			OutputStream os = response.getOutputStream();		
			os.write(setProcessVarsMediator.toJSONString().getBytes("UTF8"));
			os.close();
		}
		catch(Exception e){
	    	// On failure, the error is added to the mediator and written to the response.
	    	logFDC(request, response, null, methodName); 
       		Logger.logError(this, methodName, request, e);
       		// The exception message fills the general error key, and the caller still receives a
       		// normal JSON response instead of an exception.
       		setProcessVarsMediator.addError( "error.exception.general",  e.getMessage());//$NON-NLS-1$
       		response.setContentType("text/json");
       		OutputStream os = response.getOutputStream();
       		os.write(setProcessVarsMediator.toJSONString().getBytes("UTF8"));
       		os.close();
       	}
		} // dsICM
		Logger.logExit(this, methodName, request);
	}
	
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response){
		String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		Logger.logExit(this, methodName, request);
		return true;
	}

	/**
	 * Returns null; executeAction creates its own BaseMediator instead.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		return null;
	}

	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object param, String methodName) {
		
	}
}
