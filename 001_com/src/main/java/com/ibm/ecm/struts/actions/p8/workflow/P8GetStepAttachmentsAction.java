package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8StepAttachmentsMediator;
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

/*
 * Helper class for getting all the step attachments.
 */
public class P8GetStepAttachmentsAction extends P8BaseAction {

	/**
	 * Loads the step element from the cache, the queue or a launch, locks it if asked, and passes
	 * it to the mediator. The mediator reports the element's attachments.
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
		String decodedQueueName = queueName != null ? URLDecoder.decode( queueName, "UTF-8") : null;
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
		
		// get lock item
		String lockItem = request.getParameter("step_lock_item");
		Logger.logDebug(this, methodName, request, "lockItem = " + lockItem);
		
		// get mediator
		P8StepAttachmentsMediator stepAttachmentsMediator = (P8StepAttachmentsMediator) getMediator(request);

		try
		{
			// get the connection
			P8Connection connection = getConnection(request);
					
			// Workflow calls for this request are serialized on the shared connection.
			synchronized (connection)
			{
				// retrieve the vw session
				VWSession vwSession = P8Workflow.getVWSession(connection, request);
				
				// try and load step element from the cache
				VWStepElement stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);
				
				// if there is no step element yet
				if( stepElement == null ) {
					// retrieve the step element from the queue
					if( decodedQueueName != null && decodedQueueName.length() != 0 ) {
						stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum, instrSheetId, workOrderId, true);
						// cache with the wob num, instr sheet id and work order id
						P8Workflow.cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
					} else {
						// otherwise load the attachment based on the launch id/attachment id
						String launchVersion = request.getParameter("launch_version");
						Logger.logDebug(this, methodName, request, "launchVersion = " + launchVersion);
						String attachmentId = request.getParameter("attachmentId");
						Logger.logDebug(this, methodName, request, "attachmentId = " + attachmentId);
						
						// retrieve the step element from the launch id
						stepElement = P8Workflow.createStepElement(request, vwSession, launchVersion, attachmentId);
						if( stepElement != null) {
							// store the step element
							P8Workflow.setStepElement(request, stepElement, stepElement.getWorkObjectNumber());
							stepAttachmentsMediator.setParentWobNum(stepElement.getWorkObjectNumber());
							// A launch-created element is never locked, whatever step_lock_item
							// said.
							lockItem = null;
						}					
					}
				}
				
				// lock the step element if requested
				if( lockItem != null && lockItem.equals("true") ) {
					P8Workflow.lockStepElement(request, resources, vwSession, stepElement, decodedQueueName, wobNum, instrSheetId, workOrderId);
				}				
		
				// fill mediator
				stepAttachmentsMediator.setStepElement(stepElement);		
			}
		}
		catch (final VWException vwexc)
		{
			// add the error to the mediator
			Logger.logError(P8GetStepAttachmentsAction.class, methodName, request, vwexc);
			// Errors go to the mediator under the general key, and the JSON is still written
			// below.
			stepAttachmentsMediator.addError("error.exception.general", vwexc.getMessage());
		}
		catch(Exception e)
		{
			// Add error to the mediator
			logFDC(request, response, null, methodName);
			Logger.logError(P8GetStepAttachmentsAction.class, methodName, request, e);
			stepAttachmentsMediator.addError("error.exception.general", e.getMessage());
		}
		
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);

		return;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Create P8 mediator that can be converted to json
		P8StepAttachmentsMediator stepAttachmentsMediator = new P8StepAttachmentsMediator(request, getResources(request), request.getLocale());
		
		// add mediator object to the request
		request.setAttribute("mediator", stepAttachmentsMediator);
		
		// Unlike the attachment items action, this mediator is created without a connection.
		return stepAttachmentsMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// nothing to log
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
		return true;
	}

}
