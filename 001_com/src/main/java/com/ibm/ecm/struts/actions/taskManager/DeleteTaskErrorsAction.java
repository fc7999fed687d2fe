/*
 * Clears the errors stored for one task-manager task named by the "id" parameter and answers with
 * a JSON mediator. The enabled check, login, deleteTaskErrors call and success message run in that
 * order. An exception at any step is logged and turned into an error on the same mediator, which
 * is then written.
 */
package com.ibm.ecm.struts.actions.taskManager;

import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.icm.edc.api.Constants;
import com.ibm.icm.edc.api.ServiceManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to delete the errors recorded for a task.
 */
public final class DeleteTaskErrorsAction extends BaseAction implements
		Constants, ParamConstants {
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		try {
			String taskId = request.getParameter("id"); //$NON-NLS-1$
			BaseMediator mediator = getMediator(request);

			if (!TaskManagerUtil.isTaskManagerEnabled(request)) {
				getMediator(request).addError(
						"taskManager.error.disabledTaskManagerServices");
				writeJSONMediator(request, response);
				// The early write and return keep the response from being written a second time at
				// the end of the method.
				return;
			}
			ServiceManager taskManager = TaskManagerUtil.login(request);

			// The id must parse as an int; otherwise NumberFormatException lands in the catch
			// below and the client gets the connection-failure message key.
			taskManager.getTaskService().deleteTaskErrors(
					TaskManagerUtil.getRequestHeaders(request),
					Integer.parseInt(taskId));

			// Success reuses the message key of the whole-task delete action.
			mediator.addMessage("task.delete.successful");
		} catch (Exception exp) {
			Logger.logError(this, methodName, request, exp);
			getMediator(request).addError(
					"taskManager.error.failedToConnectTaskManagerServices", exp);
		}

		writeJSONMediator(request, response);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new BaseMediator(request, getResources(request), request
				.getLocale());
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// Don't record
	}
}
