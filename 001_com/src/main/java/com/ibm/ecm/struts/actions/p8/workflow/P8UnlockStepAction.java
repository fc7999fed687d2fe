/*
 * Releases a workflow step the user had opened, aborting it when the client asks, and reports the
 * result as JSON. executeAction reads the queue, work object number, abort flag and optional
 * instruction sheet and work order ids. Holding the connection lock, it looks for the step element
 * in a cache keyed by the work object number and those ids. With abort "true", it uses the cached
 * element or retrieves it from the queue, then aborts it; otherwise it only clears any cached
 * entry. The element, which may be null, and a success message go to the mediator, which is
 * written after success or any caught exception.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class P8UnlockStepAction extends P8BaseAction
{
  /**
   * Executes the action.
   * 
   * Form properties expected:
   * <li>queue_name
   * <li>wob_num
   * <li>step_abort_item = "true" or "false"
   * 
   * @param request selected process, current user's context
   * 
   * @param response
   */
  @Override
  protected void executeAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
	final String methodName = "executeAction";

	Logger.logEntry(this, methodName, request);
	MessageResources resources = getResources(request);
	// This must come before the first getParameter call, because the servlet container fixes
	// parameter decoding once parameters are first read.
	request.setCharacterEncoding("UTF-8");

	String repositoryId;	
	repositoryId = request.getParameter("repositoryId");
	Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
	String queueName;	
	queueName = request.getParameter("queue_name");
	String decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
	Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
	String wobNum;	
	wobNum = request.getParameter("wob_num");
	Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
	String abortItem;	
	abortItem = request.getParameter("step_abort_item");
	Logger.logDebug(this, methodName, request, "abortItem = " + abortItem);
	String instrSheetIdStr;	
	instrSheetIdStr = request.getParameter("instr_sheet_id");
	Logger.logDebug(this, methodName, request, "instrSheetId = " + instrSheetIdStr);
	// A missing or empty value stays null, and "12" becomes 12. A non-numeric value throws
	// NumberFormatException before the try block, so it does not become a mediator error.
	Integer instrSheetId = null;
	if (instrSheetIdStr != null && instrSheetIdStr.length() > 0 ) {
	  instrSheetId = Integer.valueOf(instrSheetIdStr); 
	}
	String workOrderIdStr;	
	workOrderIdStr = request.getParameter("work_order_id");
	Logger.logDebug(this, methodName, request, "workOrderId = " + workOrderIdStr);
	Integer workOrderId = null;
	if (workOrderIdStr != null && workOrderIdStr.length() > 0 ) {
	  workOrderId = Integer.valueOf(workOrderIdStr); 
	}
	
    P8CompleteStepMediator stepMediator = (P8CompleteStepMediator) getMediator(request);
    try {
	  P8Connection connection = getConnection(request);
	  synchronized (connection) {
	    VWSession vwSession = P8Workflow.getVWSession(connection, request);
	    // The cache key combines wobNum with the two optional ids, so a null id must match the
	    // same null used when the element was cached.
	    VWStepElement stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);
	    // Only the exact, case-sensitive string "true" triggers an abort.
	    if (abortItem != null && abortItem.equals("true")) {
		  if (stepElement == null) {
		    // Element has not been cached, look up the work item
		    try {
			  stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum, instrSheetId, workOrderId, true);
		    }
		    catch (P8Exception e) {
		      String message = e.getMessage();
		      // When the message contains "tasknotavailable", stepElement stays null, nothing is
		      // aborted and the request still reports success. Any other P8Exception is rethrown
		      // to the outer catch.
		      int i = message.indexOf("tasknotavailable");
		      if (i != -1) {
		    	// Work item is not available; log and continue without aborting
			    logFDC(request, response, null, methodName);
			    Logger.logError(P8UnlockStepAction.class, methodName, request, e);
			  }
			  else {
		        throw e;
			  }
		    }
		  }
		  else {
		    // Clear the cached step element
		    P8Workflow.cacheStepElement(request, null, wobNum, instrSheetId, workOrderId);
	      }
		  if (stepElement != null) {
		    stepElement.doAbort();
	      }
		}
	    else if (stepElement != null) {
		  // Clear the cached step element
  		  P8Workflow.cacheStepElement(request, null, wobNum, instrSheetId, workOrderId);	
	    }
		// stepElement may be null here, either because nothing was cached without abort or because
		// the work item was unavailable.
		stepMediator.setStepElement(stepElement);	  
        stepMediator.addMessage("process.step.cancel.successful");
      }
    }
    catch (VWException vwexc) {
	  Logger.logError(P8UnlockStepAction.class, methodName, request, vwexc);
	  stepMediator.addError("error.exception.general", vwexc.getMessage());
	}
	catch (Exception e) {
	  logFDC(request, response, null, methodName);
	  Logger.logError(P8UnlockStepAction.class, methodName, request, e);
	  stepMediator.addError("error.exception.general", e.getMessage());
	}

    writeJSONMediator(request, response);
    Logger.logExit(this, methodName, request);
  }

  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    P8CompleteStepMediator stepMediator = new P8CompleteStepMediator(request, getResources(request),
        request.getLocale());
    request.setAttribute("mediator", stepMediator);
    return stepMediator;
  }

  @Override
  protected boolean validateRequest(HttpServletRequest request,
      HttpServletResponse response)
  {
    // Accepts every request, so a missing queue_name or wob_num is not rejected here.
    return true;
  }
 
  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#logFDC(javax.servlet.http
   * .HttpServletRequest, javax.servlet.http.HttpServletResponse,
   * java.lang.Object, java.lang.String)
   */
  @Override
  protected void logFDC(HttpServletRequest request,
      HttpServletResponse response, Object params, String methodName)
  {
  }
}
