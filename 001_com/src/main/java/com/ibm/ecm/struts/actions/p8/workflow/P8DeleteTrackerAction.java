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
 * Dispatches a tracker step element to delete it, clears the stored step element for that work
 * object number, and reports the result through a P8CompleteStepMediator.
 */
public class P8DeleteTrackerAction extends P8BaseAction
{
  /**
   * Perform the action
   * @param request - the HTTP servlet request
   * @param response - the HTTP servlet response
   * @throws Exception
   */
  @Override
  protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    final String fName = "executeAction";
    
    Logger.logEntry(this, fName, request);
    
    MessageResources resources = this.getResources(request);
    
    request.setCharacterEncoding("UTF-8");

    String repositoryId = request.getParameter("repositoryId");
    Logger.logDebug(this, fName, request, "repositoryId = " + repositoryId);

    String queueName = request.getParameter("queue_name");
    String decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
    Logger.logDebug(this, fName, request, "queueName = " + decodedQueueName);

    String wobNum = request.getParameter("wob_num");
    Logger.logDebug(this, fName, request, "wobNum = " + wobNum);
    
    String lockItem = request.getParameter("step_lock_item");
    Logger.logDebug(this, fName, request, "lockItem = " + lockItem);

    P8CompleteStepMediator trackerMediator = (P8CompleteStepMediator)getMediator(request);
    
    try
    {
      P8Connection connection = getConnection(request);
      
      synchronized (connection)
      {
        VWSession vwSession = P8Workflow.getVWSession(connection, request);
        
        // A step element already stored for this work object number is reused. Only when none is
        // stored is it fetched from the queue.
        VWStepElement trackerElement = P8Workflow.getStepElement(request, wobNum);
        if (trackerElement == null)
        {
          trackerElement = P8Workflow.getStepElement(request, resources, vwSession, decodedQueueName, wobNum);
        }
        
        // The element is locked only when the client sends step_lock_item=true. Any other value or
        // a missing parameter dispatches without locking.
        if ( lockItem != null && lockItem.equals("true") )
        {
          P8Workflow.lockStepElement(request, resources, vwSession, trackerElement, decodedQueueName, wobNum);
        }
        
        // ok, delete the tracker element
        trackerElement.doDispatch();
        
        // mark tracker element as actioned (set it to null)
        P8Workflow.setStepElement(request, null, wobNum);
        
        // The step name is read from the element after dispatch and passed as the message
        // argument.
        trackerMediator.addMessage("process.tracker.delete.successful", trackerElement.getStepName());
      }
    } 
    catch (VWException vwexc)
    {
      // VWException failures are logged and reported without calling logFDC. Any other exception
      // calls logFDC first.
      Logger.logError(P8DeleteTrackerAction.class, fName, request, vwexc);
      trackerMediator.addError("error.exception.general", vwexc.getMessage());
    }
    catch (Exception e)
    {
      logFDC(request, response, null, fName);
      
      Logger.logError(P8DeleteTrackerAction.class, fName, request, e);
      trackerMediator.addError("error.exception.general",e.getMessage());
    }
    
    // Success and both error paths all reach this line, so a JSON response is always written.
    writeJSONMediator(request, response);

    Logger.logExit(this, fName, request);
  }	

  /**
   * Overrides the base class implementation to create a mediator and store it in the request
   * @param request - the HTTP servlet request
   * @return the mediator
   */
  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    P8CompleteStepMediator trackerMediator = new P8CompleteStepMediator(request, getResources(request), request.getLocale());
    request.setAttribute("mediator", trackerMediator);
    return trackerMediator;
  }
  
  /**
   * Overrides the base class implementation to validate the HTTP servlet request
   * @param request - the HTTP servlet request
   * @return true if the request is valid, false if the request is invalid
   */
  @Override
  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
  {
    return true;
  }
  
  /**
   * Logs FDC data 
   * @param request - the HTTP servlet request
   * @param response - the HTTP servlet response
   * @param params
   * @param methodName
   */
  @Override
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
    
  }

}
