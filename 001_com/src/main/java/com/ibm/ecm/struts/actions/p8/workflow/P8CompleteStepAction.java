package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8CompleteStepMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EntryTemplateWorkflow;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Completes (dispatches) or saves a workflow step element from criteria POSTed as a JSON array,
 * then reports the outcome through a P8CompleteStepMediator written back as JSON.
 */
public class P8CompleteStepAction extends P8BaseAction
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
    
    // This must run before any getParameter call so that parameter values are decoded as UTF-8;
    // the servlet API ignores it once parameters have been read.
    request.setCharacterEncoding("UTF-8");

    String repositoryId = request.getParameter("repositoryId");
    Logger.logDebug(this, fName, request, "repositoryId = " + repositoryId);

    String queueName = request.getParameter("queue_name");

    // The queue name is URL-encoded a second time by the client, so it is decoded again here, e.g.
    // "My%20Queue" becomes "My Queue".
    String decodedQueueName = queueName == null ? null : URLDecoder.decode(queueName, "UTF-8");
    Logger.logDebug(this, fName, request, "queueName = " + decodedQueueName);

    String wobNum = request.getParameter("wob_num");
    Logger.logDebug(this, fName, request, "wobNum = " + wobNum);

    //the instruction sheet id is optional
    String instrSheetIdStr = request.getParameter("instr_sheet_id");
    Logger.logDebug(this, fName, request, "instrSheetId = " + instrSheetIdStr);
    Integer instrSheetId = null;
    if( instrSheetIdStr != null && instrSheetIdStr.length() > 0 )
    {
    	// Integer.valueOf throws NumberFormatException on non-numeric text, and this runs before
    	// the try block, so that exception leaves executeAction instead of becoming a mediator
    	// error.
    	instrSheetId = Integer.valueOf(instrSheetIdStr);
    }
    
    //the work order id is optional
    String workOrderIdStr = request.getParameter("work_order_id");
    Logger.logDebug(this, fName, request, "workOrderId = " + workOrderIdStr);
    Integer workOrderId = null;
    if( workOrderIdStr != null && workOrderIdStr.length() > 0 )
    {
    	workOrderId = Integer.valueOf(workOrderIdStr);
    }
    
    String dispatch = request.getParameter("step_dispatch");
    Logger.logDebug(this, fName, request, "dispatch = " + dispatch);

    String criterias = request.getParameter("criterias");
    Logger.logDebug(this, fName, request, "criterias = " + criterias);

    P8CompleteStepMediator completeStepMediator = (P8CompleteStepMediator)getMediator(request);
    try
    {
      P8Connection connection = getConnection(request);
      
      // Work on the shared connection and its VW session is serialized per connection, so
      // concurrent requests using the same connection cannot interleave.
      synchronized (connection)
      {

        VWSession vwSession = P8Workflow.getVWSession(connection, request);

        VWStepElement stepElement = null;

        // get the cached step element, if any - this preserves changes made in previous calls
        stepElement = P8Workflow.getStepElementFromCache(request, wobNum, instrSheetId, workOrderId);

        // With nothing cached, a non-empty queue name means an existing work item is retrieved and
        // locked; an empty queue name means a new step element is created to launch a workflow.
        if (stepElement == null)
        {
          if( decodedQueueName != null && decodedQueueName.length() != 0 )
          {
            stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, decodedQueueName, wobNum, instrSheetId, workOrderId, true);

            completeStepMediator.setParentWobNum(stepElement.getWorkObjectName());

            P8Workflow.lockStepElement(request, resources, vwSession, stepElement, decodedQueueName, wobNum, instrSheetId, workOrderId);
          }
          else
          {
        	  String launchVersion = request.getParameter("launch_version");
        	  Logger.logDebug(this, fName, request, "launchVersion = " + launchVersion);
        	  
        	  String attachmentId = request.getParameter("attachmentId");
        	  Logger.logDebug(this, fName, request, "attachmentId = " + attachmentId);
        	  
        	  stepElement = P8Workflow.createStepElement(request, vwSession, launchVersion, attachmentId);
          }
        }

        // readJSONRequest stored this array. Each entry has a "name" and an optional "value" that
        // is either a single value or an array.
        JSONArray criteriasJsonArray = (JSONArray)request.getAttribute("json_post");
        Logger.logDebug(this, fName, request, "criteriasJsonArray.length: " + criteriasJsonArray.size());

        String attachmentId = null;
        for (int index = 0; index < criteriasJsonArray.size(); index++)
        {
          JSONObject criteria = (JSONObject)criteriasJsonArray.get(index);

          String criteriaName = criteria.get("name").toString();
          JSONArray criteriaValues = null;
          // A scalar value is wrapped into a one-element array of its string form, so setParameter
          // always gets a JSONArray; a missing value leaves criteriaValues null.
          if( criteria.get("value") != null )
          {
            if( criteria.get("value") instanceof JSONArray )
            {
              criteriaValues = (JSONArray)criteria.get("value");
            }
            else
            {
              criteriaValues = new JSONArray();
              criteriaValues.add(criteria.get("value").toString());
            }
          }

          VWParameter dataField = stepElement.getParameter(criteriaName);

          //the attachment id criterion is kept aside to update the entry template workflow number later
          if( dataField != null && !dataField.isSystemParameter() || !criteriaName.equals("F_AttachmentId") )
          {
            P8Workflow.setParameter(request, connection, stepElement, dataField, criteriaName, criteriaValues);
          }
          else if( criteriaName.equals("F_AttachmentId") )
          {
            // Only the first value of the criterion is used as the attachment id.
            attachmentId = criteriaValues == null ? null : (String)criteriaValues.get(0);
            Logger.logDebug(this, fName, request, "Criteria name is F_AttachmentId: attachmentId = " + attachmentId);
          }
        }

        // A VWException from dispatch, save or attachment handling is reported here as a mediator
        // error. The step element is still handed to the mediator afterwards.
        try
        {
          // do the dispatch.
          if ( dispatch != null && dispatch.equals("true") )
          {
            stepElement.doDispatch();
          }
          else 
          {
          // save
            stepElement.doSave(true);
          }
         
          // if step was associated with attachment ID, then update the entry template workflow number
          if( attachmentId != null )
          {             
            VWAttachment tempAttachment = P8Workflow.createAttachment(request, URLDecoder.decode(attachmentId,"UTF-8"));             
            
            //attachment type 3 is an entry template
            if( tempAttachment.getType() == 3) {
              String workflowNumber = stepElement.getWorkflowNumber();
              
              Logger.logDebug(this, fName, request, "Update Entry Template Workflow Number: attachmentId="+attachmentId+" workflowNumber="+workflowNumber);
              P8EntryTemplateWorkflow.saveWorkflowNumber(request, connection, tempAttachment.getLibraryName(), null,tempAttachment.getId(), workflowNumber);              
            }
          }
          
          // This runs only after a successful dispatch or save. On a VWException it is skipped, so
          // the cached element and its changes are left as they were.
          P8Workflow.cacheStepElement(request, null, wobNum, instrSheetId, workOrderId);
          completeStepMediator.addMessage("process.step.completed.successful");
        }
        // PE Exception - report "process step requires response" if that's the error
        catch (VWException vwe)
        {
          // get PE error message key
          String messageKey = vwe.getKey();
          
          // Only this key is reported as the step requiring a response; every other key becomes a
          // generic system error.
          if( messageKey.equals("filenet.pe.peorb.serverException") )
          {
            String message = resources.getMessage(request.getLocale(), "process.step.requires.response");
            Logger.logDebug(this, fName, request, message);

            completeStepMediator.addError("process.step.requires.response");
          }
          else
          {
            String message = resources.getMessage(request.getLocale(), "process.error.exception.system");
            Logger.logDebug(this, fName, request, message);

            completeStepMediator.addError("process.error.exception.system");
          }
        }
        
        // The mediator gets the step element even when dispatch or save failed.
        completeStepMediator.setStepElement( stepElement );
      }
    }
    catch (Exception e)
    {
      logFDC(request, response, null, fName);
      
      Logger.logError(P8CompleteStepAction.class, fName, request, e);
      completeStepMediator.addError("error.exception.general",e.getMessage());
    }
    
    // Every path reaches this line, so the client always receives a JSON mediator response, with
    // errors added when something failed.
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
    // The mediator is kept in the request attribute "mediator" for the rest of this request.
    P8CompleteStepMediator completeStepMediator = new P8CompleteStepMediator(request, getResources(request), request.getLocale());
    request.setAttribute("mediator", completeStepMediator);
    return completeStepMediator;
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
  
  //the client POSTs the criteria as a JSON array, so it is parsed here and stored in the request
  @Override
  public void readJSONRequest(HttpServletRequest request) throws IOException {
    // executeAction reads the parsed array from the "json_post" attribute, so this must run before
    // executeAction.
    String strJsonFormData = readJSON(request);
    
    JSONArray jsonArray = JSONArray.parse(strJsonFormData);
    
    request.setAttribute("json_post", jsonArray);
  }
}
