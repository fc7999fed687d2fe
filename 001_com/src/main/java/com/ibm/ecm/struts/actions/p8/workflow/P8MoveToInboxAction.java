package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8CompleteStepMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Move the specified work items to the current user's inbox
 */
public class P8MoveToInboxAction extends P8BaseAction
{
	/**
	 * Each listed work item is reassigned to the current user. A failure on one item is recorded
	 * and the loop continues with the next.
	 */
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// .i18n
		MessageResources resources = this.getResources(request);

		// This must come before the first getParameter call. The servlet container ignores the
		// encoding once parameters have been read.
		request.setCharacterEncoding("UTF-8");

		// get parameters
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String queueName = request.getParameter("queue_name");
		// queue_name and wob_num must be present. Both are read before the try block below.
		String decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
		Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
		String[] wobNums = request.getParameterValues("wob_num");
		Logger.logDebug(this, methodName, request, "wobNums sent (count = " + wobNums.length + ")");
		String[] instrSheetIds = request.getParameterValues("instr_sheet_id");
		if (instrSheetIds != null) {
			Logger.logDebug(this, methodName, request, "instrSheetIds sent (count = " + instrSheetIds.length + ")");
		}
		String[] workOrderIds = request.getParameterValues("work_order_id");
		if (workOrderIds != null) {
			Logger.logDebug(this, methodName, request, "workOrderIds sent (count = " + workOrderIds.length + ")");
		}
		String lockItem = request.getParameter("step_lock_item");
		Logger.logDebug(this, methodName, request, "lockItem = " + lockItem);

		// construct the mediator
		P8CompleteStepMediator stepMediator = (P8CompleteStepMediator) getMediator(request);

		try {
			//
			// get the connection
			//
			P8Connection connection = getConnection(request);
			synchronized (connection) {
				VWSession vwSession = P8Workflow.getVWSession(connection, request);

				int errorCount = 0;

				// instr_sheet_id and work_order_id are matched to wob_num by index. Their values are
				// parsed inside the per-item try, so a non-numeric or missing value counts as one
				// failed item.
				for (int i = 0; i < wobNums.length; i++) {
					// get parameters for this work item
					String wobNum = wobNums[i];
					Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
					try {
					Integer instrSheetId = null;
					if (instrSheetIds != null && instrSheetIds.length > 0) {
						String instrSheetIdStr = instrSheetIds[i];
						if (instrSheetIdStr != null) {
							instrSheetId = Integer.valueOf(instrSheetIdStr);
							Logger.logDebug(this, methodName, request, "instrSheetId = " + instrSheetId);
						}
					}
					Integer workOrderId = null;
					if (workOrderIds != null && workOrderIds.length > 0) {
						String workOrderIdStr = workOrderIds[i];
						if (workOrderIdStr != null) {
							workOrderId = Integer.valueOf(workOrderIdStr);
							Logger.logDebug(this, methodName, request, "workOrderId = " + workOrderId);
						}
					}

						// get the step element
						VWStepElement stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);
						// The cache is checked first. A freshly retrieved element is cached under
						// the same wobNum, instrSheetId and workOrderId key.
						if (stepElement == null) {
							stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum, instrSheetId, workOrderId, true);
							P8Workflow.cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
						}

						// lock
						if (lockItem != null && lockItem.equals("true")) {
							// Locking happens only when step_lock_item is exactly "true".
							P8Workflow.lockStepElement(request, resources, vwSession, stepElement, decodedQueueName, wobNum, instrSheetId, workOrderId);
						}

						// Get the currentUser name
						String userName = vwSession.fetchCurrentUserInfo().getName();

						// do reassign
						stepElement.doReassign(userName, false, null);

						// release from cache
						P8Workflow.cacheStepElement(request, null, wobNum, instrSheetId, workOrderId);
					} catch (VWException vwexc) {
						// with more than one error a single summary error is reported
						errorCount++;

						Logger.logError(P8MoveToInboxAction.class, methodName, request, vwexc);
						// The first failure adds its own error. The second removes it from index 0
						// and adds the summary. A third removes that summary and adds a new one,
						// so one summary remains.
						if (errorCount > 1) {
							// first: clear the original error, then add the summary error message
							if (!stepMediator.getErrors().isEmpty()) stepMediator.getErrors().remove(0);
							stepMediator.addError("process.error.exception.movetomulti");
						} else {
							// an "Object not found" error is not reported
							if (!vwexc.getMessage().equals("[FNRPE2130660062E]Object not found")) {
								stepMediator.addError("process.error.exception.movetoinbasket");
							}
						}
					} catch (P8Exception p8e) {
						// .i18n
						String message = resources.getMessage(new Locale("en", "US"), p8e.getMessageKey() + ".explanation", p8e.getMessageParameters());
						Logger.logDebug(P8MoveToInboxAction.class, methodName, request, message);

						// with more than one error a single summary error is reported
						errorCount++;

						if (errorCount > 1) {
							// first: clear the original error, then add the summary error message
							if (!stepMediator.getErrors().isEmpty()) stepMediator.getErrors().remove(0);
							stepMediator.addError("process.error.exception.movetomulti");
						} else {
							stepMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
						}
					} catch (Exception e) {
						// with more than one error a single summary error is reported
						errorCount++;

						Logger.logError(P8MoveToInboxAction.class, methodName, request, e);
						if (errorCount > 1) {
							// first: clear the original error, then add the summary error message
							if (!stepMediator.getErrors().isEmpty()) stepMediator.getErrors().remove(0);
							stepMediator.addError("process.error.exception.movetomulti");
						} else {
							stepMediator.addError("error.exception.general", e.getMessage());
						}
					}
				}

				// This is added after the loop whatever errorCount reached.
				stepMediator.addMessage("process.workitem.movetoinbox.successful");
			}
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(P8MoveToInboxAction.class, methodName, request, e);
			stepMediator.addError("error.exception.general", e.getMessage());
		}

		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8CompleteStepMediator stepMediator = new P8CompleteStepMediator(request, getResources(request), request.getLocale());
		// The mediator is also stored as request attribute "mediator".
		request.setAttribute("mediator", stepMediator);
		return stepMediator;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		// no-op
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// no-op
		return true;
	}
}
