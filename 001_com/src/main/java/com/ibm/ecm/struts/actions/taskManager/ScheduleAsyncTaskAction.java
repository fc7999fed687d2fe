/*
 * Schedules a new task-manager task from the current request and returns the scheduling response
 * as JSON. Two JSON objects are built. specificTaskRequest takes every request parameter except
 * password, the client locale and the specificTaskRequest request attribute. taskRequest takes the
 * parameters request attribute plus name, description, handlerClassName, parent and the nested
 * specificTaskRequest. Once the task manager is confirmed enabled and login succeeds, scheduling
 * information is added and scheduleTask is called, and the response is tagged with the isRecurring
 * parameter before it reaches the mediator. Any exception becomes a connection error in the
 * mediator.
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

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ScheduleAsyncTaskAction extends BaseAction implements Constants, ParamConstants {

	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		try {
			// taskRequest is the top-level payload; specificTaskRequest is nested inside it under
			// the key specificTaskRequest.
			JSONObject taskRequest = new JSONObject();
			JSONObject specificTaskRequest = new JSONObject();		
			Enumeration parameterNames = request.getParameterNames();
			while(parameterNames.hasMoreElements()){
				String parameterName = (String)parameterNames.nextElement();
				//keep the password out of the scheduling info
				if(parameterName !=null && !parameterName.equals("password"))
					specificTaskRequest.put(parameterName, request.getParameter(parameterName));				
			}
			
			Map<String, Object> parameters  = (Map<String, Object>)request.getAttribute("parameters");
			if (parameters != null){
				// Copied first, so the name, description, handlerClassName, specificTaskRequest
				// and parent keys put later replace any entries with the same names.
				taskRequest.putAll(parameters);
			}
						
			Locale locale = request.getLocale();
			if (locale != null)
			{
				// Builds a language tag such as en-US, or just fr when the locale has no country.
				String localeStr = locale.getLanguage();				
				if (locale.getCountry() != null && locale.getCountry().length() > 0)
				{
					localeStr += "-" + locale.getCountry();
				}
				Logger.logDebug(this, methodName, request, "localeStr: " + localeStr);
				specificTaskRequest.put("localeString", localeStr);
			}
			Map<String, Object> specificTaskParameters = (Map<String,Object>)request.getAttribute("specificTaskRequest");
			// Applied last, so these attribute entries override request parameters with the same
			// names and the computed localeString.
			if(specificTaskParameters != null)
				specificTaskRequest.putAll(specificTaskParameters);
			 	
	    	// Checked only after both payload objects are built; when the task manager is
	    	// disabled, the error is written here and the method returns early.
	    	if(!TaskManagerUtil.isTaskManagerEnabled(request)){
	    		getMediator(request).addError("taskManager.error.disabledTaskManagerServices");
	    		writeJSONMediator(request, response);
	    		return ;
	    	}
	    	
	    	//Log in to the task manager
	    	ServiceManager taskManager = TaskManagerUtil.login(request);
	    	String description = request.getParameter("description");
	    	String name = request.getParameter("name");
	    	String handlerClassName = request.getParameter("handlerClassName");
	    	String parentType = request.getParameter("parent");  	 	
	    	taskRequest.put("name",name);
	    	taskRequest.put("description",description);
	    	taskRequest.put("handlerClassName", handlerClassName);
	    	taskRequest.put("specificTaskRequest", specificTaskRequest);
	    	taskRequest.put("parent", parentType);
	    	TaskManagerUtil.setSchedulingInformation(taskRequest, request);
	    	       
	    	JSONObject jsonResponse = taskManager.getTaskService().scheduleTask(TaskManagerUtil.getRequestHeaders(request), taskRequest);
	    	if (Logger.isDebugLogged()) Logger.logDebug(this, methodName, request, "ScheduleReportService response: " + jsonResponse.serialize());
	    	
	    	String isRecurring = request.getParameter("isRecurring");	     	
	    	JSONObject attributes = new JSONObject();
	    	// Echoes the raw isRecurring parameter back to the client under attributes; the value
	    	// is null when the parameter is absent.
	    	attributes.put("isRecurring",isRecurring);	
	    	jsonResponse.put("attributes",attributes);
	    	
	    	BaseMediator mediator = getMediator(request);
	    	mediator.setCompletedJSONResponse(jsonResponse);
	    	
	    	
		} catch (Exception exp) {
			Logger.logError(this, methodName, request, exp);
			getMediator(request).addError("taskManager.error.failedToConnectTaskManagerServices", exp);
		}
		writeJSONMediator(request, response);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Supplies the mediator that getMediator returns for both the error path and the completed
		// response.
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String method) {
		
		
	}


	
	
}
