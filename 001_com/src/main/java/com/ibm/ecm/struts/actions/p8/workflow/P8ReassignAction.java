/*
 * Reassigns one or more workflow items to another user in a single request and reports the result
 * as JSON through a step mediator. executeAction reads the parallel wob_num, instr_sheet_id and
 * work_order_id arrays. While holding the connection's monitor, it handles each item in turn: it
 * takes the step element from the step-element cache, or retrieves and caches it, then checks
 * whether ICN-tagged steps allow reassignment. It then optionally locks the item, reassigns it and
 * clears its cache entry. Each item has its own error handling, so one failure does not stop the
 * rest, and the mediator from createMediator ends up holding at most one error.
 */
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
 * Reassigns workflow items selected by the end user.
 */
public class P8ReassignAction extends P8BaseAction
{
	@SuppressWarnings("deprecation")
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		MessageResources resources = getResources(request);

		// get input parameters
		request.setCharacterEncoding("UTF-8");
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String queueName = request.getParameter("queue_name");
		String decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
		Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
		// wob_num drives the loop, and index i also selects instrSheetIds[i] and workOrderIds[i].
		// When those arrays are sent, they must be in the same order and at least as long. A
		// shorter array throws ArrayIndexOutOfBoundsException, which the generic per-item catch
		// counts as a failed item.
		String[] wobNums = request.getParameterValues("wob_num");
		Logger.logDebug(this, methodName, request, "wobNums sent (count = " + wobNums.length + ")");

		String[] instrSheetIds = request.getParameterValues("instr_sheet_id");
		if (instrSheetIds != null)
		{
			Logger.logDebug(this, methodName, request, "instrSheetIds sent (count = " + instrSheetIds.length + ")");
		}

		String[] workOrderIds = request.getParameterValues("work_order_id");
		if (workOrderIds != null)
		{
			Logger.logDebug(this, methodName, request, "workOrderIds sent (count = " + workOrderIds.length + ")");
		}

		String lockItem = request.getParameter("step_lock_item");
		Logger.logDebug(this, methodName, request, "lockItem = " + lockItem);
		String userName = request.getParameter("user_name");
		Logger.logDebug(this, methodName, request, "userName= " + userName);
		String displayName = request.getParameter("user_display_name");
		Logger.logDebug(this, methodName, request, "displayName= " + displayName);
		String delegate = request.getParameter("delegate_flag");
		Logger.logDebug(this, methodName, request, "delegate= " + delegate);

		// get the mediator
        P8CompleteStepMediator stepMediator = (P8CompleteStepMediator) getMediator(request);

		try
		{
			P8Connection connection = getConnection(request);

			// Every session call for every item runs while this connection object's lock is held,
			// so concurrent requests sharing the connection are serialized.
			synchronized (connection)
			{
				VWSession vwSession = P8Workflow.getVWSession(connection, request);

				VWStepElement stepElement;

				// Counts failed items. It decides whether the first error keeps its specific
				// message or is replaced by the generic multi-item one, and the success message is
				// only added when it stays zero.
				int errorCount = 0;
				for (int i = 0; i < wobNums.length; i++)
				{
					String wobNum = wobNums[i];
					Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
					try
					{
					Integer instrSheetId = null;
					// A missing or empty array, or a null entry, leaves the id null, and null is
					// passed as-is to the cache, retrieve and lock calls.
					if (instrSheetIds != null && instrSheetIds.length > 0)
					{
						String instrSheetIdStr = instrSheetIds[i];
						if (instrSheetIdStr != null)
						{
							// This is parsed inside the per-item try, so a non-numeric id counts
							// as one failed item.
							instrSheetId = new Integer(instrSheetIdStr);
							Logger.logDebug(this, methodName, request, "instrSheetId = " + instrSheetId);
						}
					}

					Integer workOrderId = null;
					if (workOrderIds != null && workOrderIds.length > 0)
					{
						String workOrderIdStr = workOrderIds[i];
						if (workOrderIdStr != null)
						{
							workOrderId = new Integer(workOrderIdStr);

							Logger.logDebug(this, methodName, request, "workOrderId = " + workOrderId);
						}
					}

						// The cache is keyed by wobNum plus both ids. On a miss, the element is
						// fetched from the queue and stored, so the later lock and reassign act on
						// that same cached element.
						stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);

						if (stepElement == null)
						{
							stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum,
									instrSheetId, workOrderId, true);

							P8Workflow.cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
						}

						// ICN steps can only be reassigned when ICN_AllowReassign is true
						String tag = stepElement.getTag();
						// Only tags starting with these two prefixes are checked; any other step
						// goes straight to locking and reassigning.
						if (tag.startsWith("ICNParallel") || tag.startsWith("ICNSequential"))
						{
							// see if there's an ICN_AllowReassign parameter and if so, if true
							boolean canReassign = false;
							// The finally block throws P8Exception whenever canReassign is still
							// false. This covers a missing parameter (null) and also the case
							// where getParameterValue or the Boolean cast throws, because an
							// exception thrown in finally replaces the original one.
							try
							{
								Object paramValue = stepElement.getParameterValue("ICN_AllowReassign");
								if (paramValue != null)
								{
									canReassign = (Boolean) paramValue;
								}
							}
							finally
							{
								if (!canReassign)
								{
									Logger.logDebug(P8ReassignAction.class, methodName, request, "Cannot reassign");
									throw new P8Exception("process.error.exception.reassign");
								}
							}
						}

						// lock step element if requested
						if (lockItem != null && lockItem.equals("true"))
						{
							// Locking happens only when step_lock_item is exactly "true"; any
							// other value or absence skips it.
							P8Workflow.lockStepElement(request, resources, vwSession, stepElement, decodedQueueName, wobNum, instrSheetId,
									workOrderId);
						}

						// set up reassignment delegation
						Boolean delegateFlag = false;
						// "on" is the only value that enables delegation; anything else, including
						// null, leaves it false.
						if (delegate != null && delegate.equals("on"))
						{
							delegateFlag = true;
						}

						// reassign the item as requested
						stepElement.doReassign(userName, delegateFlag, null);

						// clear the item from the cache
						P8Workflow.cacheStepElement(request, null, wobNum, instrSheetId, workOrderId);
					}
					catch (VWException vwexc)
					{
						errorCount++;
						Logger.logError(P8ReassignAction.class, methodName, request, vwexc);
						// Worked example with three failing items: the first adds its specific
						// error, giving [specific]. The second removes index 0 and adds
						// reassignmulti, giving [multi]. The third removes that entry and adds it
						// again, so the list still holds one generic entry. An "Object not found"
						// first failure adds nothing, so a second failure finds the list empty and
						// just adds the generic error.
						if (errorCount > 1)
						{
							// if this is not the first error, don't create
							// super long error message; just show generic one
							if (!stepMediator.getErrors().isEmpty()) stepMediator.getErrors().remove(0);
							stepMediator.addError("process.error.exception.reassignmulti");
						}
						else if (vwexc.getKey().equals("vw.api.VWSEInvalidDoReturnToSource"))
						{
							// if the item can't be reassigned, display specific error message
							stepMediator.addError("process.error.exception.reassign");
						}
						else if (!vwexc.getMessage().equals("[FNRPE2130660062E]Object not found"))
						{
							// no error message is shown when the object was not found
							stepMediator.addError("error.exception.general", vwexc.getMessage());
						}
					}
					catch (P8Exception p8e)
					{
						// This text is resolved in en_US with the ".explanation" suffix and is
						// used only for the debug log. The mediator receives the raw key and
						// parameters instead.
						String message = resources.getMessage(new Locale("en", "US"), p8e.getMessageKey() + ".explanation", p8e
								.getMessageParameters());
						Logger.logDebug(P8ReassignAction.class, methodName, request, message);
						errorCount++;
						if (errorCount > 1)
						{
							// if this is not the first error, don't create
							// super long error message; just show generic one
							if (!stepMediator.getErrors().isEmpty()) stepMediator.getErrors().remove(0);
							stepMediator.addError("process.error.exception.reassignmulti");
						}
						else
						{
							stepMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
						}
					}
					catch (Exception e)
					{
						// This catch also takes NumberFormatException from id parsing and
						// out-of-range array indexes, so those items fail individually and the
						// loop moves on to the next wobNum.
						errorCount++;
						logFDC(request, response, null, methodName);
						Logger.logError(P8ReassignAction.class, methodName, request, e);
						if (errorCount > 1)
						{
							// if this is not the first error, don't create
							// super long error message; just show generic one
							if (!stepMediator.getErrors().isEmpty()) stepMediator.getErrors().remove(0);
							stepMediator.addError("process.error.exception.reassignmulti");
						}
						else
						{
							stepMediator.addError("error.exception.general", e.getMessage());
						}
					}
				}

				// set success message
				if (errorCount == 0)
				{
					// The success message is shown only when no item failed. If some items
					// succeeded and others failed, the user sees only the error, even though the
					// successful reassignments remain in effect.
					stepMediator.addMessage("process.workitem.reassign.successful", displayName);
				}
			}
		}
		catch (Exception e)
		{
			// log FDC message
			logFDC(request, response, null, methodName);
			// display error message
			Logger.logError(P8ReassignAction.class, methodName, request, e);
			// Only failures outside the per-item try reach here, for example from getConnection or
			// getVWSession. Items already reassigned before such a failure are not undone.
			stepMediator.addError("error.exception.general", e.getMessage());
		}

		// convert mediator to JSON format
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
        // executeAction casts getMediator's result to P8CompleteStepMediator, so this method must
        // keep creating that type.
        P8CompleteStepMediator stepMediator = new P8CompleteStepMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", stepMediator);
        return stepMediator;
	}
}
