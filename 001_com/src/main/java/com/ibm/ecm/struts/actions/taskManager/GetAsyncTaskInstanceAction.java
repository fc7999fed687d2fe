/*
 * Lists the execution records of one task and returns them through an
 * AsyncTaskInstanceResultSetMediator, together with the task name and type taken straight from the
 * request. The order is: enabled check, login, listTaskExecutionRecords with the id as an int,
 * then copying the "content" array to the mediator. When a default P8 repository is configured, a
 * P8Connection is also set on the mediator. The outer finally pops the UserContext subject only
 * when that connection exists.
 */
package com.ibm.ecm.struts.actions.taskManager;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.AsyncTaskInstanceResultSetMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.icm.edc.api.Constants;
import com.ibm.icm.edc.api.ServiceManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class GetAsyncTaskInstanceAction extends BaseAction implements
		Constants, ParamConstants {
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		P8Connection connection = null;
		try {
			try {
				String taskId = request.getParameter("id");
				// name and taskType play no part in the query; they are only echoed to the
				// mediator for the response.
				String taskName = request.getParameter("name"); // $NON-NLS-1$ 
				String taskType = request.getParameter("taskType"); // $NON-NLS-1$ 
				
				if (!TaskManagerUtil.isTaskManagerEnabled(request)) {
					getMediator(request).addError(
							"taskManager.error.disabledTaskManagerServices");
					writeJSONMediator(request, response);				
					return;
				}
				ServiceManager taskManager = TaskManagerUtil.login(request);
				
				// Integer.parseInt makes a null or non-numeric id throw here, which lands in the
				// inner catch.
				JSONObject jsonResponse = taskManager.getTaskService().listTaskExecutionRecords(TaskManagerUtil.getRequestHeaders(request), Integer.parseInt(taskId));
				
				AsyncTaskInstanceResultSetMediator mediator = (AsyncTaskInstanceResultSetMediator)getMediator(request);
				
				// The "content" entry is cast to JSONArray without a check, so a response of
				// another shape throws ClassCastException and is reported as an error.
				mediator.setContentList((JSONArray) jsonResponse.get("content")); //$NON-NLS-1$ 
				
				mediator.setTaskName(taskName);
				mediator.setTaskType(taskType);

				
				// set P8 connection
				String p8RepositoryId = TaskManagerUtil.getP8DefaultRepository(request);
				if (p8RepositoryId != null){
					connection = TaskManagerUtil.getConnection(request, p8RepositoryId);
					mediator.setP8Connection(connection);
				}
			} catch (Exception exp) {
				Logger.logError(this, methodName, request, exp);
				getMediator(request).addError(
						"taskManager.error.failedToConnectTaskManagerServices", exp);
			}
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw e;
		} finally {
			// connection stays null when no repository id was found or an earlier step threw, and
			// then no subject is popped.
			if (connection != null) {
				UserContext.get().popSubject();
			}
		}
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// executeBaseAction casts getMediator's result to this subtype, so the two must change
		// together.
		return new AsyncTaskInstanceResultSetMediator(request, getResources(request),
				request.getLocale());		
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// Nothing for now
	}
}
