package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8TrackerElementMediator;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Answers with JSON holding a work item's step element, optionally locked, together with the type
 * of its queue.
 */
public class P8GetTrackerParametersAction extends P8BaseAction {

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
		// queue_name must be present. This decode runs outside the try below, so its exceptions
		// are not turned into mediator errors.
		String decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
		Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
		String wobNum = request.getParameter("wob_num");
		Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
		// Unlike the step processor action, this action locks only on the exact value "true". An
		// absent value or any other value leaves the item unlocked.
		String lockItem = request.getParameter("step_lock_item");
		Logger.logDebug(this, methodName, request, "lockItem = " + lockItem);

		P8TrackerElementMediator trackerElementMediator = (P8TrackerElementMediator) getMediator(request);
		
		try
		{
			P8Connection connection = getConnection(request);
    		synchronized (connection) {
    			VWSession vwSession = P8Workflow.getVWSession(connection, request);
  
    			//  get element, fetching it if not cached
	            VWStepElement trackerElement = P8Workflow.getStepElement(request, wobNum);
	            // On a cache miss the element is fetched and then saved under wob_num, so later
	            // requests for the same work item reuse it.
	            if (trackerElement == null)
	            {
	            	trackerElement = P8Workflow.getStepElement(request, resources, vwSession, decodedQueueName, wobNum);
	            	//  save element
	            	P8Workflow.setStepElement(request, trackerElement, wobNum);
	            }

  				// The lock is applied whether the element came from the cache or was just fetched.
  				if (lockItem != null && lockItem.equals("true")) {
  					//  attempt to lock item 
  					P8Workflow.lockStepElement(request, resources, vwSession, trackerElement, decodedQueueName, wobNum);
  				}
            
	            //  get queue type so mediator can be updated
    			if (decodedQueueName != null && decodedQueueName.length() > 0) {
    				// An empty queue name leaves the queue type unset on the mediator.
    				VWQueue queue = vwSession.getQueue(decodedQueueName);
    				int type = queue.getQueueType();
    		    	trackerElementMediator.setQueueType(type);  				
    			}	
    			//  update mediator
            	trackerElementMediator.setTrackerElement(trackerElement);
    		}
		}  
		catch (VWException vwexc)
		{
			Logger.logError(P8GetTrackerParametersAction.class, methodName, request, vwexc);
			trackerElementMediator.addError("error.exception.general", vwexc.getMessage());
		}
		catch (P8Exception p8e)
		{
			// A P8Exception keeps its own message key and parameters. VWException and other
			// exceptions become the general error.
			logFDC(request, response, null /*params*/, methodName);
			Logger.logError(P8GetTrackerParametersAction.class, methodName, request, p8e);
			trackerElementMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
		}
  		catch (Exception e) 
  		{
    		logFDC(request, response, null /*params*/, methodName);
    		Logger.logError(P8GetTrackerParametersAction.class, methodName, request, e);
    		trackerElementMediator.addError("error.exception.general", e.getMessage());
  		}

        // Written after success and after every caught error.
        writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);	
	}
	
	/**
	 * Creates the mediator.
	 * 
	 * @param request The HttpServletRequest object.
	 * @return P8TrackerElementMediator object
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8TrackerElementMediator trackerElementMediator = 
			new P8TrackerElementMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", trackerElementMediator);		
		return trackerElementMediator;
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
