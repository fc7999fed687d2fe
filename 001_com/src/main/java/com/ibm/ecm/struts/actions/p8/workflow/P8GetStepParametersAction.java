package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8StepElementMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/*
 * Helper class for creating step parameters
 */
public class P8GetStepParametersAction extends P8BaseAction {

	/**
	 * Retrieves the step element for a queue item and locks it when asked. It then fills the
	 * mediator with the element, the queue type and the comment max length.
	 */
	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get message resources
		MessageResources resources = getResources(request);
		
		// always read attributes as UTF-8
		request.setCharacterEncoding("UTF-8");
		
		// get repository id
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		
		// get queue name
		String queueName = request.getParameter("queue_name"); 
		String decodedQueueName = URLDecoder.decode( queueName, "UTF-8");
		Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
		
		// get wob num
		String wobNum = request.getParameter("wob_num");
		Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
		
		// get instruction sheet id
		String instrSheetIdStr = request.getParameter("instr_sheet_id");
		Logger.logDebug(this, methodName, request, "instrSheetId = " + instrSheetIdStr);
		Integer instrSheetId = null;
		if( instrSheetIdStr != null && instrSheetIdStr.length() > 0 )
			instrSheetId = Integer.valueOf( instrSheetIdStr );
		
		// get work order id
		String workOrderIdStr = request.getParameter("work_order_id");
		Logger.logDebug(this, methodName, request, "workOrderId = " + workOrderIdStr);
		Integer workOrderId = null;
		if( workOrderIdStr != null && workOrderIdStr.length() > 0 )
			workOrderId = Integer.valueOf( workOrderIdStr );
		
		// Locking is on by default. Only a missing value or exactly "false" turns it off, so "no"
		// or "0" still lock.
		boolean lockItem = true;
		
		// get lock item
		String stepLockItem = request.getParameter("step_lock_item");
		Logger.logDebug(this, methodName, request, "lockItem = " + stepLockItem);
		if( stepLockItem == null || stepLockItem.equals("false")  ) {
			lockItem = false;
		} 
		
		// get mediator
		P8StepElementMediator stepElementMediator = (P8StepElementMediator) getMediator(request);

		try
		{		
			// get the connection
			P8Connection connection = getConnection(request);

			synchronized (connection)
			{	
				// Logged once the lock on the shared connection is held, to show when a request
				// stops waiting.
				Logger.logDebug(this, methodName, request, "Connection  synchronized");
				
				// retrieve the vw session
				VWSession vwSession = P8Workflow.getVWSession(connection, request);
				
				// try and load step element
				VWStepElement stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);
				
				// if there is no step element yet
				if( stepElement == null ) {
						
					// retrieve the step element from the queue
					stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum, instrSheetId, workOrderId, lockItem);
					// cache with the wob num, instr sheet id and work order id
					P8Workflow.cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
				}
				
				// lock the step element if requested
				if( lockItem ) {
					// Runs whenever lockItem is true, including for an element that came from the
					// cache.
					P8Workflow.lockStepElement(request, resources, vwSession, stepElement, decodedQueueName, wobNum, instrSheetId, workOrderId);
				}
				
				// The queue type is set only when a queue name was given; otherwise the mediator
				// keeps its default.
				if( decodedQueueName != null && decodedQueueName.length() > 0) {
					VWQueue queue = vwSession.getQueue(decodedQueueName);
					int type = queue.getQueueType();
					stepElementMediator.setQueueType(type);
				}

				// fill mediator
				stepElementMediator.setStepElement(stepElement);
				stepElementMediator.setRepositoryId(repositoryId);
				
				// get the comment max length and set in the mediator
				int commentMaxLength = P8Workflow.getCommentMaxLength(vwSession, stepElement);
				Logger.logDebug(this, methodName, request, "commentMaxLength = " + commentMaxLength);
				stepElementMediator.setCommentMaxLength( commentMaxLength );
			}		
		}
		catch (final VWException vwexc)
		{
			// add the error to the mediator
			Logger.logError(P8GetStepParametersAction.class, methodName, request, vwexc);
			stepElementMediator.addError("error.exception.general", vwexc.getMessage());
		}
		catch (final P8Exception p8e)
		{
			// log the explanation at debug level and add the error to the mediator
			String message = resources.getMessage(new Locale("en", "US"), p8e.getMessageKey() + ".explanation",
					p8e.getMessageParameters());
			// The explanation is always resolved in en_US and logged only at debug level. The
			// mediator receives the message key and parameters, not this English text.
			Logger.logDebug(P8GetStepParametersAction.class, methodName, request, message);
			
			// Unlike the other catches, a P8Exception keeps its own message key instead of the
			// general one.
			stepElementMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
		}
		catch(final Exception e)
		{
			// Add error to the mediator
			Logger.logError(P8GetStepParametersAction.class, methodName, request, e);
			stepElementMediator.addError("error.exception.general", e.getMessage());
		}
		
		writeJSONMediator(request, response);
					
		Logger.logExit(this, methodName, request);

		return;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		String methodName = "createMediator";
		
		Logger.logEntry(this, methodName, request);

		// Create P8 mediator that can be converted to json
		P8StepElementMediator stepElementMediator = new P8StepElementMediator(request, getResources(request), request.getLocale());

		// add mediator object at request scope
		request.setAttribute("mediator", stepElementMediator);
		
		Logger.logExit(this, methodName, request);

		return stepElementMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// nothing to log
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
		// nothing to validate
		return true;
	}
}
