package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8DependentParametersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.json.java.JSONObject;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns a JSON object posted in the request body through a P8DependentParametersMediator. No
 * workflow server call is made here.
 */
public class P8GetDependentParametersAction extends P8BaseAction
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
    
    request.setCharacterEncoding("UTF-8");

    // The repository id, queue name and work object number are only logged by this action.
    String repositoryId = request.getParameter("repositoryId");
    Logger.logDebug(this, fName, request, "repositoryId = " + repositoryId);

    String queueName = request.getParameter("queue_name");
    String decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
    Logger.logDebug(this, fName, request, "queueName = " + decodedQueueName);

    String wobNum = request.getParameter("wob_num");
    Logger.logDebug(this, fName, request, "wobNum = " + wobNum);
    
    P8DependentParametersMediator parametersMediator = (P8DependentParametersMediator)getMediator(request);
    try
    {
      // The body must hold a single JSON object. Read or parse failures are caught below and
      // reported as a general error, so they are not thrown.
      String jsonFormData = readJSON(request);
      
      JSONObject attributeJsonObject = JSONObject.parse(jsonFormData);
      
      parametersMediator.setAttributes(attributeJsonObject);
    }
    catch (Exception e)
    {
      logFDC(request, response, null, fName);
      
      Logger.logError(P8GetDependentParametersAction.class, fName, request, e);
      parametersMediator.addError("error.exception.general",e.getMessage());
    }
    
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
    P8DependentParametersMediator parametersMediator = new P8DependentParametersMediator(request, getResources(request), request.getLocale());
    request.setAttribute("mediator", parametersMediator);
    return parametersMediator;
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
