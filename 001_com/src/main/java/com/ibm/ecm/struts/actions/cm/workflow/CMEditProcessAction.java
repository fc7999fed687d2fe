/*
 * Applies an edited process name, priority and owner to each selected worklist item and answers
 * with a JSON mediator. For every workItemId0, workItemId1, ... parameter the work package is
 * loaded. If its process name matches the requested one, only a changed priority or owner is
 * written back. Otherwise the old process is terminated and a new one is started on the same item.
 * Per-item failures collect as errors, and a success message is added only when none occurred.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Updates the worklist item.
 * 
 */
public class CMEditProcessAction extends CMBaseAction {

	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName,request);	
		getResources(request);		
		BaseMediator mediator = getMediator(request);
		
		DKDatastoreICM dsICM = getDataStore(request);
		synchronized (dsICM) { 

			DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);

			String processName = request.getParameter("process_name");
			// parseInt runs outside the per-item try, so a missing or non-numeric process_priority
			// throws NumberFormatException out of executeAction before any item is touched.
			int processPriority = Integer.parseInt(request
					.getParameter("process_priority"));
			String processOwner = request.getParameter("process_owner");

			Logger.logDebug(this, methodName, request, "processName = "
					+ processName);
			Logger.logDebug(this, methodName, request, "processPriority = "
					+ processPriority);
			Logger.logDebug(this, methodName, request, "processOwner = "
					+ processOwner);

			int pidCounter = 0;

			// Only a null parameter ends the loop, so an empty value is still passed to
			// retrieveWorkPackage and fails or succeeds there.
			for (String pidString = request.getParameter("workItemId"
					+ pidCounter); pidString != null; pidString = request
					.getParameter("workItemId" + pidCounter)) {

				// The counter is advanced at the top of the body, so the continue below cannot
				// revisit the same parameter, and the debug line labels workItemId0 as PID1.
				pidCounter++;
				Logger.logDebug(this, methodName, request, "PID" + pidCounter
						+ ">" + pidString);
				try {
					DKWorkPackageICM _workPkg = dkDocRoutingServiceICM
							.retrieveWorkPackage(pidString, false);
					if (_workPkg == null) {
						Logger.logDebug(this, methodName, request,
								" No work package found for - " + pidString);
						mediator.addError("process.error.exception.tasknotavailable");
						continue;
					}

					// Process names compare case-insensitively, so a change in letter case alone
					// keeps the existing process instead of restarting it; the owner comparison
					// below is case-sensitive.
					String oldProcess = _workPkg.getProcessName();

					//  check if process has changed
					if (oldProcess.equalsIgnoreCase(processName)) {
						//    process has not changed
						//    check if priority of process has changed
						if (_workPkg.getPriority() != processPriority) {
							//    Set the new process priority
							dkDocRoutingServiceICM.setWorkPackagePriority(
									pidString, processPriority);

						}
						//    check if process owner has changed
						if (!_workPkg.getOwner().equals(processOwner)) {
							//    Set the new process owner
							dkDocRoutingServiceICM.setWorkPackageOwner(
									pidString, processOwner);

						}
					} else {
						//    set the Associated doc Id
						String itemPid = _workPkg.getItemPidString();
						//    Terminate the process 
						Logger.logDebug(this, methodName, request,
								" Terminating the old process - "
										+ _workPkg.getPidString());
						// Changing the process replaces the work package: the old one is
						// terminated first, then startProcess creates a new one for the same item
						// with the requested priority and owner, and the new pid is only logged.
						dkDocRoutingServiceICM.terminateProcess(pidString);

						//    Create a new process with the new priority and process owner

						String newWorkPkgPid = dkDocRoutingServiceICM
								.startProcess(processName, itemPid,
										processPriority, processOwner);
						Logger.logDebug(this, methodName, request,
								" Started a new process - " + newWorkPkgPid);
					}
				} catch (DKException e) {
					// A failure on one item is recorded and the loop continues with the next
					// parameter.
					Logger.logError(this, methodName, request, e);
					logFDC(request, response, null, methodName);
					// privilege error
					if(e.getErrorId() == 3688) {
						mediator.addError("worklist.editworkflow.error.privilege");
					} else {
						mediator.addError("error.exception.general", e.getMessage());
					}
				} 
			}

			// Success is reported only when no item added an error.
			if (mediator.getErrors() == null
					|| (mediator.getErrors() != null && mediator.getErrors()
							.isEmpty())) {
				mediator.addMessage("worklist.editworkflow.successful");
			}

			writeJSONMediator(request, response);

		}
		Logger.logExit(this, methodName,request);	
	
	}

	/**
	 * Accepts every request without checks.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}
	
	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator baseMediator = new BaseMediator(request,getResources(request), request.getLocale());
		request.setAttribute("mediator",baseMediator);
		return baseMediator;
	}
	
	/**
	 * Logs the requested process fields at info level; process_priority is parsed again, but
	 * NumberFormatException and any other exception are caught, so a diagnostics failure is only
	 * logged.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		try {
			DKDatastoreICM dsICM = getDataStore(request);
			synchronized (dsICM) { 

				getDKDocRoutingServiceICM(request);

			}

			String processName = request.getParameter("process_name");
			int processPriority = Integer.parseInt(request
					.getParameter("process_priority"));
			String processOwner = request.getParameter("process_owner");

			Logger.logInfo(this, methodName, request, "processName = "
					+ processName);
			Logger.logInfo(this, methodName, request, "processPriority = "
					+ processPriority);
			Logger.logInfo(this, methodName, request, "processOwner = "
					+ processOwner);

		} catch (NumberFormatException e) {
			Logger.logError(this, methodName, request, e);
	    }	catch (Exception e) {
		Logger.logError(this, methodName, request, e);
	   }
	}	
}
