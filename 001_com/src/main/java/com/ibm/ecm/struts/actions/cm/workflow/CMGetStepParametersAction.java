/*
 * Gathers what a client needs to act on a document-routing work item. It decodes workItemId,
 * retrieves the work package and its current work node, and then fills the mediator with the
 * sorted user names, the route selections that leave that node, the node's variable definitions,
 * the package's current variable values, the node's action list, and the package and node
 * themselves. Failures after the package lookup are turned into a "task not available" error on
 * the mediator. The mediator is written as JSON while the datastore lock is still held.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMGetStepParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.mm.sdk.common.DKDatastoreAdminICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKProcessICM;
import com.ibm.mm.sdk.common.DKRouteListEntryICM;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.DKWorkFlowActionListICM;
import com.ibm.mm.sdk.common.DKWorkNodeContainerDefICM;
import com.ibm.mm.sdk.common.DKWorkNodeICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreAdmin;
import com.ibm.mm.sdk.common.dkDatastoreDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Get the response variable, response list, and work package variables
 * for this step.
 *
 */
public class CMGetStepParametersAction extends CMBaseAction
{
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// The mediator is built directly here; createMediator also places it on the request under
		// "mediator" so the later writeJSONMediator call can find it.
		CMGetStepParametersMediator wfMediator = (CMGetStepParametersMediator) createMediator(request);

		String workPkgPidString = request.getParameter("workItemId");
		// The id arrives URL-encoded, so it is decoded first; for example "%20" becomes a space
		// and "+" also becomes a space.
		String decodedPid = URLDecoder.decode(workPkgPidString, "UTF-8");

		DKDatastoreICM dsICM = getDataStore(request);
		// go ahead and lock the datastore to reduce the chance for problems
		synchronized (dsICM)
		{
			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = getDKDocRoutingServiceMgmtICM(request);

			// retrieve work package
			DKWorkPackageICM workPkg = dkDocRoutingServiceICM.retrieveWorkPackage(decodedPid, false);

			try
			{
				// retrieve work node
				DKWorkNodeICM workNode = dkDocRoutingServiceMgmtICM.retrieveWorkNode(workPkg.getWorkNodeName());

				dkDatastoreDef dsDef = dsICM.datastoreDef();
				dkDatastoreAdmin dsAdm = dsDef.datastoreAdmin();
				DKDatastoreAdminICM dsAdminICM = (DKDatastoreAdminICM) dsAdm;
				DKUserMgmtICM userMgmt = (DKUserMgmtICM) dsAdminICM.userManagement();

				// Get the all user names
				String[] userNames = new String[0];
				wfMediator.setItemdocId(workPkg.getItemPidString());
			    try
				{
					userNames = userMgmt.listUserNames();
					// A Collator for the request locale sorts the names by that language's rules
					// rather than by raw character codes.
					Arrays.sort(userNames, Collator.getInstance(request.getLocale()));
				}
				catch (DKException e)
				{
					logFDC(request, response, null, methodName);
					// Only error id 3688 produces a debug message, which the code logs as "No
					// privilege to query all users". Every DKException is caught and processing
					// goes on with the empty array.
					if (e.getErrorId() == 3688)
						Logger.logDebug(this, 
								methodName, 
								request, 
								"No privilege to query all users");
				}

				wfMediator.setUserNames(userNames);

				// Get the possible responses
				ArrayList<String> responseList = new ArrayList<String>();
				// If no process is found, the response list stays empty but is still set on the
				// mediator.
				DKProcessICM process = dkDocRoutingServiceMgmtICM.retrieveProcess(workPkg.getProcessName());
				if (process != null)
				{
					dkCollection col = process.getRoute();
					dkIterator iter = col.createIterator();
					while (iter.more())
					{
						DKRouteListEntryICM dkRouteListEntry = (DKRouteListEntryICM) iter.next();
						// Only routes that start at the package's current node count. Each one
						// adds its selection label, so a node "Review" with routes labelled
						// "Accept" and "Decline" yields ["Accept", "Decline"].
						if (dkRouteListEntry.getFrom().equals(workPkg.getWorkNodeName()))
						{
							responseList.add(dkRouteListEntry.getSelection());
						}
					}
				}
				wfMediator.setResponseList(responseList);

				// Get the variables
				dkCollection containerData = workNode.getContainerDef();
				// With no container definition, the variable list is never set on the mediator.
				if (containerData != null)
				{
					ArrayList<DKWorkNodeContainerDefICM> variableList = new ArrayList<DKWorkNodeContainerDefICM>();
					dkIterator iter = containerData.createIterator();
					while (iter.more())
					{
						DKWorkNodeContainerDefICM variableDef = (DKWorkNodeContainerDefICM) iter.next();
						variableList.add(variableDef);
					}
					wfMediator.setVaribalesList(variableList);
				}


				// Get the current values for the variables
				dkCollection containerValueData = workPkg.getContainerData();
				if (containerValueData != null)
				{
					HashMap<String, Object> variableMap = new HashMap<String, Object>();
					dkIterator iter = containerValueData.createIterator();
					while (iter.more())
					{
						DKNVPair valuePair = (DKNVPair) iter.next();
						// If two pairs share a name, the later one overwrites the earlier value in
						// the map.
						variableMap.put(valuePair.getName(), valuePair.getValue());
					}
					wfMediator.setVariableValueMap(variableMap);
				}

				DKWorkFlowActionListICM actionList = dkDocRoutingServiceMgmtICM
						.retrieveWorkFlowActionList(workNode.getActionList());
				// A null action list leaves the mediator's action list unset.
				if (actionList != null)
				{
					wfMediator.setActionList(actionList);
				}

				wfMediator.setWorkPackage(workPkg);
				wfMediator.setWorkNode(workNode);
			}
			catch (Exception e)
			{
				logFDC(request, response, null, methodName);
				Logger.logDebug(P8Workflow.class, 
						methodName, 
						request, 
						"The work package cannot be found, it may have already been processed.");
				// Any exception in the block above, including a missing work node, is reported to
				// the client through this single message key.
				wfMediator.addError("process.error.exception.tasknotavailable");
			}

			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
		}
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		// The raw, undecoded workItemId parameter is logged at info level, and it is the only
		// detail logged.
		String workPkgPID = request.getParameter("workItemId");
		Logger.logInfo(this, methodName, request, "WorkPkg PID = " + workPkgPID);
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		CMGetStepParametersMediator wfMediator = new CMGetStepParametersMediator(request, 
				getResources(request),
				request.getLocale());
		// Set mediator in the request.
		request.setAttribute("mediator", wfMediator);
		return wfMediator; 
	}

	/**
	 * Always returns true, so every request reaches executeAction unchecked.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

}
