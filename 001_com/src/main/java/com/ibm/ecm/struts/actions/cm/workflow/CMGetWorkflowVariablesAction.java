/*
 * Builds a JSON list of the workflow variables a user may see for one work package. executeAction
 * locks the session datastore and retrieves the work package named by the workItemId parameter,
 * along with the work node the package sits at. It then pairs each user-visible container
 * definition of that node with the value stored on the package, and falls back to the definition's
 * own value when there is none. The resulting CMWorkflowVariable objects go into a
 * CMWorkflowVariablesMediator, whose JSON is written straight to the response; any exception is
 * logged and rethrown.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.beans.cm.CMWorkflowVariable;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMWorkflowVariablesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKWorkNodeContainerDefICM;
import com.ibm.mm.sdk.common.DKWorkNodeICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetWorkflowVariablesAction extends CMBaseAction {
		
	/**
	 * Executes this action
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		request.getSession(false);
		DKDatastoreICM dsICM=getDataStore(request);
		// Every datastore call below runs while holding the datastore object's monitor, so threads
		// locking the same object take turns.
		synchronized(dsICM) {		    
			try {
			getConnection(request);
		    getDataStore(request);
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = dkDocRoutingServiceICM.getDocRoutingServiceMgmt();
				
			String pidString=request.getParameter("workItemId"); //$NON-NLS-1$
			DKWorkPackageICM workPkg = dkDocRoutingServiceICM.retrieveWorkPackage(pidString, false);
			// The node's container definitions say which variables exist and whether they are
			// shown, while the package's container data holds the values already set on it.
			DKWorkNodeICM workNode = dkDocRoutingServiceMgmtICM.retrieveWorkNode(workPkg.getWorkNodeName());
			Logger.logDebug(this, methodName, request, "workNode = " + workNode.getName()); //$NON-NLS-1$
			dkCollection colContainerDef = workNode.getContainerDef();
			dkCollection colContainerData = workPkg.getContainerData();
	 	    Vector<CMWorkflowVariable> processVariables = new Vector<CMWorkflowVariable>();
			boolean hasUpdatableVars = false;

			dkIterator colContainerDefIterator = colContainerDef.createIterator();
			// variable values which were set for work package prior
			int size = colContainerData.cardinality();
			while (colContainerDefIterator.more())
	 	    {
	 	       DKWorkNodeContainerDefICM workNodeContainerDef = (DKWorkNodeContainerDefICM)colContainerDefIterator.next();
	 	       // Variables whose showToUser flag is false are left out of the result entirely.
	 	       if (!workNodeContainerDef.getShowToUser())
	 	          continue;

	 	       CMWorkflowVariable idmvar = null;

	  	       // When the package carries no data, the lookup is skipped and every variable takes
	  	       // its definition value.
	  	       if (size > 0)
		 	   {
	  	    	   dkIterator iter2 = colContainerData.createIterator();
		 	       DKNVPair data;
			       while (iter2.more()) 
			       {
			         data = (DKNVPair) iter2.next();
		    	     // Only the definition name is trimmed, not the stored pair name. For example
		    	     // a definition named ' Amount ' matches a pair named 'Amount', and a stored
		    	     // value ' 42 ' becomes '42'.
		    	     if (data.getName().equals(workNodeContainerDef.getVariableName().trim())) 
			    	 {
			    	   idmvar = new CMWorkflowVariable( workNodeContainerDef, ((String)data.getValue()).trim() );
			    	   Logger.logDebug(this, methodName, request, idmvar.getPrompt() + "\t" + idmvar.getValue());//$NON-NLS-1$
			    	   break;
			    	 }
			       }
			    }

	  	       // Reached when no stored pair matched; the value then comes from the node
	  	       // definition, also trimmed.
	  	       if (idmvar == null)
	  	       {
	  	    	   idmvar = new CMWorkflowVariable( workNodeContainerDef, workNodeContainerDef.getVariableValue().trim() );
	       		   Logger.logDebug(this, methodName, request, idmvar.getPrompt() + "\t" + idmvar.getValue());//$NON-NLS-1$
	  	       }

		       processVariables.add (idmvar);   
			   hasUpdatableVars = hasUpdatableVars || !idmvar.getReadOnly();
	 	    }
			// Create the mediator object
			CMWorkflowVariablesMediator wfVarMediator = new CMWorkflowVariablesMediator( request, getResources(request), request.getLocale() );
			wfVarMediator.setWfVariablesVector(processVariables);

			// The mediator's JSON is written by hand as UTF-8 bytes and the stream is closed here.
			response.setContentType("text/json");
			OutputStream os = response.getOutputStream();		
			os.write(wfVarMediator.toJSONString().getBytes("UTF8"));
			os.close();
		}
		catch(Exception e){
			// Failures are logged and passed on to the caller.
			Logger.logError(this, methodName, request, e);
			throw e;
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
	 * Returns null; executeAction builds its own mediator instead.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		return null;
	}

	/**
	 * Logs the workItemId parameter after URL-decoding it as UTF-8; if the encoding is rejected,
	 * the error message is logged instead.
	 */
	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object param, String methodName) {
		// String to be decoded
		String pidString=request.getParameter("workItemId"); //$NON-NLS-1$
		
		try{
			String decodedPID = URLDecoder.decode(pidString, "UTF-8"); //$NON-NLS-1$
			Logger.logInfo(this, methodName, request, "Decoded PID = " + decodedPID); //$NON-NLS-1$
		}catch (UnsupportedEncodingException e){
			Logger.logError(this, methodName, request, e.getLocalizedMessage());
		}
	}
}
