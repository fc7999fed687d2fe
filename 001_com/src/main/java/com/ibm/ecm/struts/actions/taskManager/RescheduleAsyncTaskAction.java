/*
 * Reschedules an existing task-manager task identified by the id request parameter, and returns
 * the task service's JSON response through the mediator. readJSONRequest parses the posted body
 * into the json_post request attribute. executeBaseAction checks that the task manager is enabled,
 * logs in, calls rescheduleTask with that body, and records a success message. Any failure,
 * including a missing or non-numeric id, is logged and reported as a connection error.
 */
package com.ibm.ecm.struts.actions.taskManager;

import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.icm.edc.api.Constants;
import com.ibm.icm.edc.api.ServiceManager;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Reschedule Async Task
 */
public final class RescheduleAsyncTaskAction extends BaseAction implements Constants, ParamConstants
{
   protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
	      final String methodName = "executeAction";
	      Logger.logEntry(this, methodName, request);

	      try{
	    	  String taskId = request.getParameter("id");
	    	  JSONObject taskRequest = (JSONObject) getJSONRequest(request);
	    	  // When the task manager is disabled, the error is written at once and the method
	    	  // returns, so the shared write at the end is not reached.
	    	  if(!TaskManagerUtil.isTaskManagerEnabled(request)){
	    		  getMediator(request).addError("taskManager.error.disabledTaskManagerServices");
	    		  writeJSONMediator(request, response);
	    		  return;
	    	  }
	    	  //Log in to the task manager
	    	  ServiceManager taskManager = TaskManagerUtil.login(request);	   
	    	  JSONObject responseObject = null;
	    	  if(taskRequest !=null)
	    		  responseObject = taskManager.getTaskService().rescheduleTask(TaskManagerUtil.getRequestHeaders(request), Long.parseLong(taskId), taskRequest);
    	  	  else
    	  		  responseObject = taskManager.getTaskService().rescheduleTask(TaskManagerUtil.getRequestHeaders(request), Long.parseLong(taskId), null);
	    	  BaseMediator mediator = getMediator(request);
	    	  mediator.addMessage("task.reschedule.successful");
	    	  mediator.setCompletedJSONResponse(responseObject);
	    	 
	      } catch (Exception exp) {
	    	  // Long.parseLong throws NumberFormatException for a null or non-numeric id, and that
	    	  // exception also ends up here as a connection error.
	    	  Logger.logError(this, methodName, request, exp);
	    	  getMediator(request).addError("taskManager.error.failedToConnectTaskManagerServices", exp);
	    	}
	      // Runs on both the success path and the error path, writing whatever the mediator has
	      // collected.
	      writeJSONMediator(request, response);
	      Logger.logExit(this, methodName, request);      
        
   }

   @Override
   public void readJSONRequest(HttpServletRequest request) throws IOException
   {
	   String json = readJSON(request);
	   // A null body leaves the json_post attribute unset.
	   if (json != null) request.setAttribute("json_post", JSONObject.parse(json));   
   }
   @Override
   protected BaseMediator createMediator(HttpServletRequest request) {
	  return null;
   }
   
   @Override
   protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
   {
      return true;
   }
   
   @Override
   protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String method) {
   
   }   
}
