/*
 * Fetches the details of one task by its "id" and returns the task service's JSON unchanged
 * through a BaseMediator. After the enabled check and login, retrieveTask is called with the id as
 * a long and the flags false and true, and its result becomes the mediator's completed response.
 * Any exception instead adds an error to the mediator before the single write at the end.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents the action to fetch task details for a specific task.
 */
public final class GetAsyncTaskDetailsAction extends BaseAction implements
		Constants, ParamConstants {
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		try {
			String taskId = request.getParameter("id");
			Logger.logDebug(this, methodName, request, "TaskID: " + taskId);

			// Login
			if (!TaskManagerUtil.isTaskManagerEnabled(request)) {
				getMediator(request).addError(
						"taskManager.error.disabledTaskManagerServices");
				writeJSONMediator(request, response);
				// This return also skips the logExit call at the end of the method.
				return;
			}
			ServiceManager taskManager = TaskManagerUtil.login(request);			
			
			// A missing or non-numeric id throws NumberFormatException from Long.parseLong, which
			// is reported with the connection-failure key.
			JSONObject jsonResponse = taskManager
					.getTaskService()
					.retrieveTask(
							TaskManagerUtil.getRequestHeaders(request),
							Long.parseLong(taskId), false, true);

			getMediator(request).setCompletedJSONResponse(jsonResponse);
		} catch (Exception exp) {
			Logger.logError(this, methodName, request, exp);
			getMediator(request).addError(
					"taskManager.error.failedToConnectTaskManagerServices", exp);
		}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new BaseMediator(request, getResources(request), request
				.getLocale());
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Every request is accepted here; the id is only checked when it is parsed.
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// Nothing for now
	}
}
