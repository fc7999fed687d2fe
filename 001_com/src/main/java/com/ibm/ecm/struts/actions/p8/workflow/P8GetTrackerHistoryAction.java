package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8TrackerHistoryMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkflowDefinition;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Answers with JSON holding a work item's process and the maps of that process's workflow
 * definition.
 */
public class P8GetTrackerHistoryAction extends P8BaseAction {

	protected void executeAction(
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		MessageResources resources = getResources(request);

		// Must come before any parameter is read, or the encoding no longer applies.
		request.setCharacterEncoding("UTF-8");
    	String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String queueName = request.getParameter("queue_name");
		// queue_name must be present. This decode runs outside the try below, so its exceptions
		// are not turned into mediator errors.
		String decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
		Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
		String wobNum = request.getParameter("wob_num");
		Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
		
		P8TrackerHistoryMediator trackerHistoryMediator = (P8TrackerHistoryMediator) getMediator(request);
		
		try
		{
			P8Connection connection = getConnection(request);
    		synchronized (connection) {
    			VWSession vwSession = P8Workflow.getVWSession(connection, request);
    			// The element cached for wob_num is used first, and the queue is queried only when
    			// nothing is cached. An element fetched here is not added to the cache.
    			VWStepElement stepElement = P8Workflow.getStepElement(request, wobNum);
    			if (stepElement == null)
    			{   				
        			stepElement = P8Workflow.getStepElement(request, resources, vwSession, decodedQueueName, wobNum);
    			}
    			//  fetch process
				VWProcess vwProcess = stepElement.fetchProcess();
				// The maps are read from the definition fetched from this process.
				VWWorkflowDefinition workflowDefinition = vwProcess.fetchWorkflowDefinition(false);
				VWMapDefinition [] maps = workflowDefinition.getMaps();	
				trackerHistoryMediator.setVWProcess(vwProcess);
				trackerHistoryMediator.setMaps(maps);
    		}
		}
		catch (VWException vwexc)
		{
			Logger.logError(P8GetTrackerHistoryAction.class, methodName, request, vwexc);
			trackerHistoryMediator.addError("error.exception.general", vwexc.getMessage());
		}
  		catch (Exception e) 
  		{
    		// logFDC does nothing in this class.
    		logFDC(request, response, null /*params*/, methodName);
    		Logger.logError(P8GetTrackerHistoryAction.class, methodName, request, e);
    		trackerHistoryMediator.addError("error.exception.general", e.getMessage());
  		}

        // Written after success and after every caught error.
        writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);	
	}

	/**
	 * Creates the mediator.
	 * 
	 * @param request The HttpServletRequest object.
	 * @return P8TrackerHistoryMediator object
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8TrackerHistoryMediator trackerHistoryMediator = 
			new P8TrackerHistoryMediator(request, getResources(request), request.getLocale());	
    	request.setAttribute("mediator", trackerHistoryMediator);
		return trackerHistoryMediator;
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
