/*
 * Continues one or more worklist items along their default "Continue" route and reports the result
 * as JSON. For each item, executeAction loads the work package, its work node and its process,
 * then checks whether it may proceed. It stops if another user has the linked document checked
 * out, if the node defines a required container variable, or if the node offers more than one
 * response besides Continue; otherwise it calls continueProcess. Errors from every item collect on
 * one mediator, which is written once at the end, or at once when another user's lock is found.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKProcessICM;
import com.ibm.mm.sdk.common.DKRouteListEntryICM;
import com.ibm.mm.sdk.common.DKWorkNodeContainerDefICM;
import com.ibm.mm.sdk.common.DKWorkNodeICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Action class for SendResponse (continue process) on an item in the worklist
 * for navigator
 * 
 */
public class CMContinueWorkflowAction extends CMBaseAction {

	/**
	 * Items arrive as numbered parameters workItemId0, workItemId1, ... and are handled in that
	 * order with the same routing service and mediator.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		BaseMediator continueMediator = getMediator(request);
		String pidString;

		DKDatastoreICM dsICM = getDataStore(request);
		// Every step below runs while holding the datastore object's monitor, so other code
		// synchronizing on the same object waits until the whole batch and the JSON reply are
		// done.
		synchronized (dsICM) { 

			int pidCounter = 0;
			pidString = request.getParameter("workItemId" + pidCounter);

			// loop through all pids passed for processing
			Logger.logDebug(this, methodName, request, "PID = " + pidString);

			// The route looked for among the node's outgoing routes; it stays "Continue" whatever
			// the loop below finds, because it is only ever reassigned to an equal string.
			String routeName = "Continue";

			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
			DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = dkDocRoutingServiceICM
					.getDocRoutingServiceMgmt();

			// An empty value ends the loop just like a missing one, so with workItemId0 and
			// workItemId2 present but no workItemId1, only the first item is handled.
			while (pidString != null && pidString.length() > 0) {
				Logger.logDebug(this, methodName, request, "PID" + pidCounter
						+ ">" + pidString);

				try {
					// Item ids arrive URL-encoded; they are decoded as UTF-8 before being used as
					// work package ids and passed to continueProcess.
					String decodedPID = URLDecoder.decode(pidString, "UTF-8");
					DKWorkPackageICM workPackage = dkDocRoutingServiceICM
							.retrieveWorkPackage(decodedPID, false);

					String workNodeName = workPackage.getWorkNodeName();
					Logger.logDebug(this, methodName, request,
							"Before retrieving worknode - " + workNodeName);

					DKWorkNodeICM workNode = dkDocRoutingServiceMgmtICM
							.retrieveWorkNode(workNodeName);

					String processName = workPackage.getProcessName();
					String ownerName = workPackage.getOwner();

					Logger.logDebug(this, methodName, request,
							"Before retrieving route list for process - "
									+ processName);

					DKProcessICM process = dkDocRoutingServiceMgmtICM
							.retrieveProcess(processName);

					if (process != null) {

						dkCollection routeList = process.getRoute();

						Logger.logDebug(this, methodName, request,
								"After retrieving route list");

						dkIterator itt = routeList.createIterator();

						// Pid of the document attached to the work package; when it is null or
						// empty the checkout test is skipped and routing goes ahead.
						String docId = workPackage.getItemPidString();

						if (docId != null && docId.length() > 0) {

							// The checkout test runs only when the datastore is connected and the
							// extension supports checkIn; otherwise the item is continued without
							// it.
							DKDatastoreExtICM dsExt = getDataStoreExt(request);

							//check if docid is checked out
							if (dsICM != null && dsICM.isConnected()
									&& dsExt.isSupported("checkIn")) {
								DKDDO icmddo = dsICM
										.createDDOFromPID(docId);

								//if document is checked out, check if checked out by current user   
								if (dsExt.isCheckedOut(icmddo)) {
									String checkedOutUserid = dsExt
											.checkedOutUserid(icmddo);
									String loggedOnUserid = dsExt
											.getDatastore().userName();

									// User ids compare case-insensitively, so a lock held by the
									// same user spelled in another letter case lets the item
									// continue.
									if (!checkedOutUserid
											.equalsIgnoreCase(loggedOnUserid)) {

										// A lock by another user ends the whole request here: the
										// reply is written with this error, the remaining
										// workItemId parameters are left unprocessed, and the exit
										// log below is not reached.
										continueMediator
												.addError(
														"process.error.exception.taskislockedby",
														checkedOutUserid);
										writeJSONMediator(request, response);
										return;
									} //else item is checkout by current user so continue logic

								} else {
	
									Logger.logDebug(this, methodName, request,
											"item not checked out");
									Logger.logDebug(this, methodName, request,
											"user name currently logged on="
													+ dsExt.getDatastore()
															.userName());
								}
							}
						}

						//determine whether work node has any required worknodecontainer data
						boolean hasRequiredVariable = false;
						workNode = dkDocRoutingServiceMgmtICM
								.retrieveWorkNode(workPackage.getWorkNodeName());
						// Any container variable flagged as required blocks the plain Continue,
						// because no variable values are supplied here; one required entry is
						// enough to stop the scan.
						dkCollection containerData = workNode.getContainerDef();
						if (containerData != null) {
							dkIterator iter = containerData.createIterator();
							while (iter.more()) {
								DKWorkNodeContainerDefICM variableDef = (DKWorkNodeContainerDefICM) iter
										.next();
								if (variableDef.getRequired()) {
									hasRequiredVariable = true;
									break;
								}
							}
						}

						if (!hasRequiredVariable) {
							//determine if Continue is available as a routing option 
							int responseCount = 0;
							// Only routes leaving this work node count. Each such route whose
							// selection is not "Continue" adds one to responseCount, and a
							// "Continue" route ends the scan before counting, so only options
							// listed before it are counted. Routes Approve, Continue give 1 and
							// the item continues; Approve, Reject give 2 and the user must pick a
							// response; Approve alone gives 1 and continueProcess is still called
							// with "Continue".
							while (itt.more()) {
								DKRouteListEntryICM route = (DKRouteListEntryICM) itt
										.next();
								// The work node name is trimmed but the route's from value is not,
								// and the match is case-sensitive.
								if (workPackage.getWorkNodeName().trim()
										.compareTo(route.getFrom()) == 0) {
									String nextStep = route.getSelection();
									if (nextStep.equals(routeName)) {
										routeName = nextStep;
										break;
									}
									responseCount++;
								}//eof work pkg matches route item
							}//eof route to name not selected

							//if more than 1 response option, present custom response page
							if (responseCount <= 1) {
								//send work package on to the next step in the process using default routing option (Continue)
								Logger.logDebug(this, methodName, request,
										"Route Name = " + routeName);
								// The process continues under its current owner, read from the
								// work package above.
								dkDocRoutingServiceICM.continueProcess(
										decodedPID, routeName, ownerName);
							} else {
								continueMediator
										.addError("worklist.continue.selectcustomresponse");
							}
						} else {
							//work node has required variable, force user to select a response
							continueMediator
									.addError("worklist.continue.processvariablerequired");
						}

					} else {
						Logger.logDebug(this, methodName, request,
								"Could not retrieve the workflow proess.");
						// No process definition was found for this item, so nothing is routed and
						// the process name goes into the error text.
						continueMediator
								.addError("process.error.exception.continuenoprocess",
										processName);
					}

				} catch (DKException e) {
					// A routing failure affects only this item: its error is recorded and the loop
					// moves on to the next workItemId.
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);

					// privilege error
					if(e.getErrorId() == 3688) {
					// Error id 3688 gets its own message key; every other id reports the
					// exception's message text.
					continueMediator
					.addError("worklist.continue.error.privilege");
					}
					else {
					continueMediator.addError("error.exception.general", e.getMessage());
					}
				}

				// The pre-increment fetches the next numbered parameter, e.g. workItemId1 right
				// after workItemId0.
				pidString = request.getParameter("workItemId" + ++pidCounter);
			}

			// The success message is added only when no item produced an error, so one failure in
			// a batch suppresses it even if the other items were continued.
			if (continueMediator.getErrors() == null
					|| (continueMediator.getErrors() != null && continueMediator
							.getErrors().isEmpty())) {
				continueMediator.addMessage("worklist.continue.successful");
			}

			writeJSONMediator(request, response);

		}
		Logger.logExit(this, methodName, request);

	}

	/**
	 * No up-front validation; executeAction itself stops at the first missing or empty workItemId.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	/**
	 * Builds a plain mediator from the request's resources and locale and stores it under the
	 * request attribute "mediator".
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator baseMediator = new BaseMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	
	/**
	 * Diagnostic hook called from the DKException handler; it logs only workItemId0 at info level,
	 * whichever item actually failed.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String pidString;
		int pidCounter = 0;
		pidString = request.getParameter("workItemId" + pidCounter);
		Logger.logInfo(this, methodName, request, "PID = " + pidString);
	}

}
