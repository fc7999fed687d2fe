/*
 * Returns one workflow item to its source and reports the result as JSON through a step mediator.
 * executeAction parses wob_num and the optional numeric ids. While holding the connection's lock,
 * it takes the step element from the cache or retrieves and caches it, optionally locks it, calls
 * doReturnToSource and clears the cache entry. On a workflow error it aborts the cached element
 * when locking was requested, then maps known error keys to a specific message or to no message at
 * all.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8CompleteStepMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Returns to sender workflow items selected by the end user.
 */
public class P8ReturnToSenderAction extends P8BaseAction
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
		String wobNum = request.getParameter("wob_num");
		Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
		String instrSheetIdStr = request.getParameter("instr_sheet_id");
		Logger.logDebug(this, methodName, request, "instrSheetId = " + instrSheetIdStr);
		Integer instrSheetId = null;
		// An empty string is treated like a missing id. Parsing happens before the try block, so a
		// non-numeric value throws out of executeAction instead of becoming a mediator error.
		if (instrSheetIdStr != null && instrSheetIdStr.length() > 0)
		{
			instrSheetId = new Integer(instrSheetIdStr);
		}

		String workOrderIdStr = request.getParameter("work_order_id");
		Logger.logDebug(this, methodName, request, "workOrderId = " + workOrderIdStr);
		Integer workOrderId = null;
		if (workOrderIdStr != null && workOrderIdStr.length() > 0)
		{
			workOrderId = new Integer(workOrderIdStr);
		}

		String lockItem = request.getParameter("step_lock_item");
		Logger.logDebug(this, methodName, request, "lockItem = " + lockItem);

		// get the mediator
        P8CompleteStepMediator stepMediator = (P8CompleteStepMediator) getMediator(request);

		try
		{
			P8Connection connection = getConnection(request);

			// All session work for this item runs under the connection object's lock, which
			// serializes requests that share it.
			synchronized (connection)
			{
				VWSession vwSession = P8Workflow.getVWSession(connection, request);

				VWStepElement stepElement;

				// get the step element from the cache if present
				stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);

				if (stepElement == null)
				{
					// The element is cached right after retrieval, so the VWException handler can
					// find it again through the cache and abort it.
					stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum, instrSheetId,
							workOrderId, true);
					P8Workflow.cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
				}

				// lock step element if requested
				if (lockItem != null && lockItem.equals("true"))
				{
					// Locking only happens for the exact value "true"; the abort in the
					// VWException handler uses the same test.
					P8Workflow.lockStepElement(request, resources, vwSession, stepElement, decodedQueueName, wobNum, instrSheetId,
							workOrderId);
				}

				// return the item back to the sender
				stepElement.doReturnToSource();

				// clear step element from cache
				P8Workflow.cacheStepElement(request, null, wobNum, instrSheetId, workOrderId);

				// set success message
				stepMediator.addMessage("process.workitem.returntosender.successful");
			}
		}
		catch (VWException vwexc)
		{
			// The local stepElement is out of scope here, so the element is looked up in the cache
			// again. Its entry is still there because the cache is only cleared after
			// doReturnToSource succeeds. If nothing was cached, nothing is aborted.
			if (lockItem != null && lockItem.equals("true"))
			{
				// undo checkout or lock if any
				VWStepElement stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);
				if (stepElement != null)
				{
					stepElement.doAbort();
				}
			}

			// if the item can't be returned to sender, display specific error message
			if (vwexc.getKey().equals("vw.api.VWSEInvalidDoReturnToSource"))
			{
				// An item that cannot be returned is logged and gets its own message. An "Object
				// not found" error is neither logged nor shown, so the response then carries
				// neither a success nor an error message.
				Logger.logError(P8ReturnToSenderAction.class, methodName, request, vwexc);

				stepMediator.addError("process.error.exception.returntosender");
			}
			else if (!vwexc.getMessage().equals("[FNRPE2130660062E]Object not found"))
			{
				// no error is logged or shown when the object was not found
				Logger.logError(P8ReturnToSenderAction.class, methodName, request, vwexc);
				stepMediator.addError("error.exception.general", vwexc.getMessage());
			}
		}
		catch (Exception e)
		{
			// log FDC message
			logFDC(request, response, null, methodName);
			// display error message
			Logger.logError(P8ReturnToSenderAction.class, methodName, request, e);
			// Non-workflow failures, such as a failing getConnection, show the raw exception
			// message and do not abort a locked element.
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
        // keep returning that type.
        P8CompleteStepMediator stepMediator = new P8CompleteStepMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", stepMediator);
        return stepMediator;
	}
}
