/*
 * Saves the edited form of a single work item: its data field values, its priority and owner, and
 * optionally a chosen response that moves it to the next step. executeAction parses the posted
 * JSON array of name/value entries, picks out process_owner, process_priority and F_Responses, and
 * collects the rest as variables. It then writes a changed priority and owner. Next it either
 * continues the process with the response or stores the variables on the current package. Last, it
 * checks in the document named by docid if that document is checked out. The outcome, including
 * the next work package id, goes back as JSON through a CMEditStepParametersMediator.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.workflow.CMEditStepParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to edit datafield values of a work package.
 * 
 */
public class CMEditStepParametersAction extends CMBaseAction {

	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator baseMediator = new BaseMediator(request,getResources(request), request.getLocale());
		request.setAttribute("mediator",baseMediator);
		return baseMediator;
	}		

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName,request);	

		// Pid of the document shown with the work item; when present it is checked in after the
		// edit.
		String docId = request.getParameter("docid");
		Logger
				.logDebug(this, methodName, request, "docId = "

						+ docId);

		// A step-specific mediator is built here and stored under the request attribute
		// "mediator", so setWorkPackageId can be called on it later.
		CMEditStepParametersMediator mediator = new CMEditStepParametersMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);

		DKDatastoreICM dsICM = getDataStore(request);
		synchronized (dsICM) { 

			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);

			// Only one work item is handled; without a workItemId nothing is changed, yet the
			// success message below is still added.
			String pidString = request.getParameter("workItemId");
			if (pidString != null) {
				pidString = URLDecoder.decode(pidString, "UTF-8");

				Logger.logDebug(this, methodName, request,
						"workItemId = " + pidString);
				try {

					// These values mean "leave unchanged": a null owner, priority -1 and an empty
					// response name each skip their update below.
					String processOwner = null;
					int processPriority = -1;
					String responseName = "";
					//check for response name
					//walk through workitem variables 
					//update variables on work package 
					//update priority of work package
					//update owner of work package		
					
					ArrayList<VaraiblePair> variablesList = new ArrayList<VaraiblePair>();
					//walk through work item variables 
					JSONArray jsonArray = JSONArray
							.parse(readJSON(request));

					// A null parse result skips all updates and the check-in, leaving only the
					// success message.
					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.size(); i++) {
							JSONObject jsonobj = (JSONObject) jsonArray.get(i);

							String name = (String) jsonobj.get("name");
							if (name != null) {
								//check for a dropdown item that was intended to be a process_owner or process_priority
								if (name.equals("process_owner")) {
									processOwner = (String) jsonobj
											.get("value");
								} else if (name.equals("process_priority")) {
									try {
										// Priority is parsed as a long and narrowed with intValue,
										// so a value outside int range wraps, e.g. 4294967297
										// becomes 1; a non-numeric value leaves priority at -1,
										// i.e. unchanged.
										Long lvalue = Long.parseLong(jsonobj
												.get("value").toString());
										processPriority = lvalue.intValue();
									} catch (NumberFormatException exception) {
										//dropdown value did not match expected data type of integer
									}
								} else if (name.equals("F_Responses")) {
									responseName = jsonobj.get("value")
											.toString();
								} else {
									VaraiblePair pair = null;		
									// For xs:integer fields the value is parsed as an int, and a
									// non-numeric value is sent as an empty string instead; fields
									// of other types pass their value through. Entries with a null
									// value produce no pair and are not sent.
									if (jsonobj.get("dataType").toString()
											.equals("xs:integer")) {

										if (jsonobj.get("value") != null) {
											String strvalue = jsonobj.get(
													"value").toString();
											try {
												int intVal = Integer
														.parseInt(strvalue);
												pair = new VaraiblePair(name,
														intVal);
											} catch (Exception e) {
												//data type was an integer but not integer value was passed.
												pair = new VaraiblePair(name,
														"");
											}

										}
									} else if (jsonobj.get("value") != null) {
										pair = new VaraiblePair(name,
												jsonobj.get("value"));
										
									}
									if (pair != null) {
										variablesList.add(pair);
									}
								}

							} //eof process_owner,process_priority,Work item variable
						} //eof iterating variables
 	
						// The package is loaded only after the whole form is parsed, so a parse
						// exception leaves it untouched.
						DKWorkPackageICM workPkg = dkDocRoutingServiceICM
								.retrieveWorkPackage(pidString, false);

						// A missing package ends the request with an unsuccessful error, and no
						// updates are made.
						if (workPkg == null) {
							logFDC(request, response, null, methodName);
							mediator
									.addError("worklist.editstep.unsuccessful");
							writeJSONMediator(request, response);
							return;
						}

						try { // check if priority has changed
							if (processPriority != -1
									&& workPkg.getPriority() != processPriority) {
								dkDocRoutingServiceICM.setWorkPackagePriority(
										pidString, processPriority);
							}

							//    check if process owner has changed
							if (processOwner != null 
									&& !workPkg.getOwner().equals(processOwner)) {
								dkDocRoutingServiceICM.setWorkPackageOwner(
										pidString, processOwner);
							}

						} catch (DKException dke) {
							// The error is recorded and then rethrown, so the outer handler skips
							// the variable, response and check-in steps and adds no second generic
							// error.
							logFDC(request, response, null, methodName);
							mediator
									.addError("worklist.editstep.unsuccessful");
							throw dke;

						}

						DKSequentialCollection dkVariableList = new DKSequentialCollection();

						Iterator iter = variablesList.iterator();
						while (iter.hasNext()) {
							VaraiblePair pair = (VaraiblePair) iter.next();
							// Every value is sent as its string form, so integer fields become
							// decimal text such as "42".
							DKNVPair dkNVPair = new DKNVPair(pair.getName(),
									pair.getValue().toString());
							dkVariableList.addElement(dkNVPair);
						}

						String nextwpid = pidString;
						// A chosen response continues the process under the package's current
						// owner, passing variables only when there are any, and the returned pid
						// of the next work package goes to the mediator. Without a response, the
						// variables are stored on the current package, or null when the list is
						// empty, and the mediator gets an empty id.
						if (!responseName.equals("")) {
							if (variablesList.size() > 0)
								nextwpid = dkDocRoutingServiceICM
										.continueProcess(pidString,
												responseName,
												workPkg.getOwner(),
												dkVariableList);
							else
								nextwpid = dkDocRoutingServiceICM
										.continueProcess(pidString,
												responseName,
												workPkg.getOwner());
							
							mediator.setWorkPackageId(nextwpid);
						} else {
							dkDocRoutingServiceICM
									.setWorkPackageContainerData(pidString,
											(variablesList.size() > 0) ? dkVariableList
													: null);
							mediator.setWorkPackageId("");
						
						}
						
						//check if docid is checked out
						if (docId != null && docId.length() > 0) {

							DKDatastoreExtICM dsExt = getDataStoreExt(request);
							// The document is checked in whenever it is checked out, whichever
							// user holds it, and only if the datastore is connected and supports
							// checkIn.
							DKDatastoreICM ds = getDataStore(request);

							if (ds != null && ds.isConnected()
									&& dsExt.isSupported("checkIn")) {
								DKDDO icmddo = ds
										.createDDOFromPID(docId);
								if (dsExt.isCheckedOut(icmddo)) {

									dsExt.checkIn(icmddo);

									Logger.logDebug(this, methodName, request,
											"item is unlocked " + docId);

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
					}
				}
				 catch (DKException e) {
					 // Error id 3688 always gets its own key; other failures add the generic
					 // unsuccessful error only when no error was recorded yet, which avoids a
					 // duplicate after the rethrow above.
					 Logger.logError(this, methodName, request, e);
					 logFDC(request, response, null, methodName);
 					// privilege error
 					if(e.getErrorId() == 3688) {
 						mediator.addError("worklist.editworkflow.error.privilege");
 					} else if (mediator.getErrors() == null || mediator.getErrors().isEmpty()) {
 						mediator.addError("worklist.editstep.unsuccessful");
 					}
				} 

			}

			//if no errors were encountered then assume edit step form parameters was successfully
			if (mediator.getErrors() == null
					|| (mediator.getErrors() != null && mediator.getErrors()
							.isEmpty())) {
				// Any recorded error, even one from a caught failure, suppresses this message.
				mediator.addMessage("worklist.editvariables.successful");
			}

			writeJSONMediator(request, response);

		}
	}
 
	/**
	 * Logs the raw, still URL-encoded workItemId parameter at info level.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		
		String workPkgPID = request.getParameter("workItemId");
		Logger.logInfo(this, methodName, request,"WorkPkg PID = " + workPkgPID);
	
	}

	/**
	 * Accepts every request; executeAction itself skips all work when workItemId is missing.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	/**
	 * Parses the body as a JSON array and stores it under the "json_post" attribute; executeAction
	 * reads the body itself through readJSON instead of using this attribute.
	 */
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		String strJsonFormData = readJSON(request);

		JSONArray jsonArray = (JSONArray) JSONArray.parse(strJsonFormData);

		request.setAttribute("json_post", jsonArray);
	}

}
