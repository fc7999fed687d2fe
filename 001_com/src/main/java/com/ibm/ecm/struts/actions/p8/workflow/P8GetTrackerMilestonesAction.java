/*
 * Returns the milestones of one workflow process as JSON. Parameters are read first, and the
 * milestone level is forced into 1 to 99, defaulting to 99. The process comes either from a work
 * item, when both wob_num and queue_name are given, or from a work space id, work class id and
 * workflow number. Only the second route also records the work class name and restricts the fetch
 * to last and reached milestones. The filtered milestones are stored on the mediator; caught
 * failures become mediator errors, and the mediator is then written.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8TrackerMilestonesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWMilestoneElement;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class P8GetTrackerMilestonesAction extends P8BaseAction {

	protected void executeAction(
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		MessageResources resources = getResources(request);
		
		request.setCharacterEncoding("UTF-8");
    	String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String queueName = request.getParameter("queue_name");
		String decodedQueueName = null;
		// Unlike the other actions, queue_name is optional here, and a null value steers the
		// lookup to the work space branch.
		if (queueName != null)
		{
			decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
			Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
		}
		String wobNum = request.getParameter("wob_num");
		Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
		String workSpaceId = request.getParameter("work_space_id");
		Logger.logDebug(this, methodName, request, "workSpaceId = " + workSpaceId);
		String workClassId = request.getParameter("work_class_id");
		Logger.logDebug(this, methodName, request, "workClassId = " + workClassId);
		String workflowNumber = request.getParameter("workflow_number");
		Logger.logDebug(this, methodName, request, "workflowNumber = " + workflowNumber);
		boolean lockItem = true;
		String stepLockItem = request.getParameter("step_lock_item");
		Logger.logDebug(this, methodName, request, "lockItem = " + stepLockItem);
		// The lock flag is used only when the step element has to be retrieved because it is not
		// cached.
		if (stepLockItem == null || stepLockItem.equals("false"))
			lockItem = false;
		
		String requestedMilestoneLevel = request.getParameter("milestone_level");
		Logger.logDebug(this, methodName, request, "requestedMilestoneLevel = " + requestedMilestoneLevel);

		//  99 = all milestone levels
		int milestoneLevel = 99;
		// For example "3" stays 3, "0" and "150" fall outside the range and become 99, and "abc"
		// throws NumberFormatException, which also gives 99.
		if (requestedMilestoneLevel != null)
		{
			try {
				milestoneLevel = Integer.parseInt(requestedMilestoneLevel);
				if (milestoneLevel < 1 || milestoneLevel > 99)
					milestoneLevel = 99;
			}
			catch (Exception e) 	{
				milestoneLevel = 99;
			}
		}
		Logger.logDebug(this, methodName, request, "milestoneLevel = " + milestoneLevel);
		
		P8TrackerMilestonesMediator milestonesMediator = (P8TrackerMilestonesMediator) getMediator(request);
		
		try
		{
			P8Connection connection = getConnection(request);
    		// Serializes workflow session calls from concurrent requests that share this
    		// connection object.
    		synchronized (connection) {
    			VWSession vwSession = P8Workflow.getVWSession(connection, request);
    			//	if wob number and queue name were passed in then fetch process for work item
    			VWProcess vwProcess = null;
    			boolean lastOnly = false;
    			boolean reachedOnly = false;
    			// Both values are required; if only one is present, the work space branch runs
    			// instead.
    			if (wobNum != null && decodedQueueName != null)
    			{
			        // The cached element keyed by wob number is tried first, and retrieval with
			        // the lock flag happens only on a cache miss.
			        VWStepElement stepElement = P8Workflow.getStepElement(request, wobNum);
			        if (stepElement == null)
			        	stepElement = P8Workflow.getStepElement(request, resources, vwSession, decodedQueueName, wobNum, lockItem);
			          // If no element is found, this throws NullPointerException, which is
			          // reported through the general catch.
			          vwProcess = stepElement.fetchProcess();
    			}
    			else
    			{
    	            //  fetch process for work space specified
    				Integer workSpaceNumber = new Integer(workSpaceId);
    				// A missing or non-numeric work_space_id or work_class_id throws
    				// NumberFormatException, which the general catch reports as
    				// error.exception.general.
    				Integer workClassNumber = new Integer(workClassId);
    				vwProcess = vwSession.fetchProcess(workSpaceNumber, workClassNumber, workflowNumber);
    				String workClassName = vwProcess.getWorkClassName();
    				milestonesMediator.setName(workClassName);
    				// These two flags are set only on this branch; on the work item branch both
    				// stay false.
    				lastOnly = true;
    				reachedOnly = true;
    			}
    	        //  fetch process milestones
    			VWMilestoneElement [] workflowMilestones = vwProcess.fetchFilteredWorkflowMilestones(milestoneLevel, lastOnly, reachedOnly);
    	        milestonesMediator.setWorkflowMilestones(workflowMilestones);
    		}
		}
		catch (VWException vwexc)
		{
			Logger.logError(P8GetTrackerMilestonesAction.class, methodName, request, vwexc);
			milestonesMediator.addError("error.exception.general", vwexc.getMessage());
		}
  		catch (Exception e) 
  		{
    		// This action's logFDC is empty, so the call has no effect here.
    		logFDC(request, response, null /*params*/, methodName);
    		Logger.logError(P8GetTrackerMilestonesAction.class, methodName, request, e);
    		milestonesMediator.addError("error.exception.general", e.getMessage());
  		}

        // Runs whether or not an error was caught, so the response always carries either
        // milestones or errors.
        writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);	
	}

	/**
	 * Creates the mediator.
	 * 
	 * @param request The HttpServletRequest object.
	 * @return P8TrackerMilestonesMediator object
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8TrackerMilestonesMediator milestonesMediator = 
			new P8TrackerMilestonesMediator(request, getResources(request), request.getLocale());	
    	// The mediator is also stored as the request attribute "mediator".
    	request.setAttribute("mediator", milestonesMediator);
		return milestonesMediator;
	}


	/**
	 * Validates the request.
	 * 
	 * @param request The HttpServletRequest object.
	 * @param response The HttpServletResponse object.
	 * @return <code>true</code> if the request is valid.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// no need to validate the parameters here, if invalid call will throw
		// an exception.
		return true;
	}
	

	/**
	 * Logs the parameters for First Data Capture.
	 * 
	 * @param request
	 *            The HttpServletRequest object.
	 * @param response
	 *            The HttpServletResponse object.
	 * @param params
	 *            The request parameters.
	 * @param methodName
	 *            The method name from which the routine has been called.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
 		// does nothing for now

	}

}
