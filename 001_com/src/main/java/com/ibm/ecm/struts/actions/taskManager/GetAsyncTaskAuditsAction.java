/*
 * Lists audit events for one task, filtered and paged, and returns them through an
 * AsyncTaskAuditResultSetMediator. executeBaseAction reads the filter parameters, builds a
 * SQL-style where clause starting from the numeric task id, and asks the audit service for up to
 * 200 rows, newest first. It stores the rows and a continuation value on the mediator and, when a
 * default P8 repository is configured, a P8Connection as well. The outer finally pops the
 * UserContext subject only in that case. Failures inside the inner try become mediator errors;
 * failures while writing are logged and rethrown.
 */
package com.ibm.ecm.struts.actions.taskManager;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.AsyncTaskAuditResultSetMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.icm.edc.api.Constants;
import com.ibm.icm.edc.api.ServiceManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class GetAsyncTaskAuditsAction extends BaseAction implements
		Constants, ParamConstants {
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		// Declared outside both try blocks so the finally clause can tell whether a connection was
		// obtained.
		P8Connection connection = null;
		try {
			try {
				String taskId = request.getParameter("id");
				String originator = request.getParameter("originator"); //$NON-NLS-1$
				String eventType = request.getParameter("eventType"); //$NON-NLS-1$
				String eventAction = request.getParameter("eventAction"); //$NON-NLS-1$
				String status = request.getParameter("status"); //$NON-NLS-1$
				String startDate = request.getParameter("startDate"); //$NON-NLS-1$
				String endDate = request.getParameter("endDate"); //$NON-NLS-1$
				String continuationDataString = request.getParameter("continuationData"); //$NON-NLS-1$

				if (Logger.isDebugLogged()) {
					Logger.logDebug(this, methodName, request, "taskId: " + taskId //$NON-NLS-1$
							+ " status: " + status + " originator: " + originator //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ " eventType: " + eventType + " eventAction" + eventAction //$NON-NLS-1$ //$NON-NLS-2$
							+ " startDate: " + startDate //$NON-NLS-1$
							+ " endDate: " + endDate); //$NON-NLS-1$
				}

				Logger.logDebug(this, methodName, request,
						"Attempting to login into task manager"); //$NON-NLS-1$

				if (!TaskManagerUtil.isTaskManagerEnabled(request)) {
					getMediator(request).addError(
							"taskManager.error.disabledTaskManagerServices");
					writeJSONMediator(request, response);
					return;
				}
				ServiceManager taskManager = TaskManagerUtil.login(request);

				// The task id goes through Long.parseLong, so it is embedded as a bare number; a
				// null or non-numeric id throws here and is reported by the inner catch.
				StringBuilder whereConditions = new StringBuilder("TASK_ID = " //$NON-NLS-1$
						+ Long.parseLong(taskId));
				if ((originator != null) && (!originator.isEmpty())) {
					// Each text filter is quoted with every single quote doubled, e.g. originator
					// a'b becomes originator = 'a''b'. An absent or empty parameter adds no
					// condition.
					whereConditions.append(" and originator = '" + originator.replace("'", "''") + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if ((eventType != null) && (!eventType.isEmpty())) {
					whereConditions.append(" and EVT_TYPE = '" + eventType.replace("'", "''") + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if ((eventAction != null) && (!eventAction.isEmpty())) {
					whereConditions.append(" and EVT_ACTION = '" + eventAction.replace("'", "''") + "'"); //$NON-NLS-1$ //$NON-NLS-2$				
				}			
				if ((status != null) && (!status.isEmpty())) {
					whereConditions.append(" and status = '" + status.replace("'", "''") + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Dates arrive as epoch milliseconds; java.sql.Timestamp renders each as
				// yyyy-mm-dd hh:mm:ss.fffffffff in the JVM's default time zone. Both dates give a
				// between range, only a start gives EVT_TS greater than it, and only an end gives
				// EVT_TS less than it.
				if (((startDate != null) && (!startDate.isEmpty()))
						|| ((endDate != null) && (!endDate.isEmpty()))) {
					if ((startDate != null) && (!startDate.isEmpty())) {
						if ((endDate != null) && (!endDate.isEmpty())) {					
							whereConditions.append(" and EVT_TS between '" + new Timestamp(Long.parseLong(startDate)) + "' and '" + new Timestamp(Long.parseLong(endDate)) + "'"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {					
							whereConditions.append(" and EVT_TS > '" + new Timestamp(Long.parseLong(startDate))+ "'"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						whereConditions.append(" and EVT_TS < '" + new Timestamp(Long.parseLong(endDate))+ "'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				String orderByString = "EVT_TS desc"; //$NON-NLS-1$

				// Without a continuationData parameter page 0 is requested; a non-numeric value
				// throws and is reported as an error.
				int continuationData = 0;
				if (continuationDataString != null) {
					continuationData = Integer.parseInt(continuationDataString);
				}
				String whereConditionString = whereConditions.toString().trim();			
				if(whereConditionString.startsWith("and")) //$NON-NLS-1$ 
				{
					whereConditionString = whereConditionString.substring(3).trim();
				}
				Logger.logDebug(this, methodName, request,
						"Filter where condition: " + whereConditionString //$NON-NLS-1$
								+ " continuationDataString: " //$NON-NLS-1$
								+ continuationDataString);

				// The 200 passed here is the same figure the page-full check below compares
				// against.
				JSONObject jsonResponse = taskManager
						.getAuditService()
						.listAuditsByDynamicQuery(
								TaskManagerUtil.getRequestHeaders(request),
								whereConditionString, orderByString, true, 200,
								continuationData);

				AsyncTaskAuditResultSetMediator mediator = (AsyncTaskAuditResultSetMediator) getMediator(request);

				JSONArray contentList = (JSONArray) jsonResponse.get("content"); //$NON-NLS-1$

				mediator.setContentList(contentList);

				// A page of 200 or more rows sends back the next continuation value, e.g. request
				// 2 returning 200 rows yields "3"; an empty or shorter page leaves continuation
				// data unset.
				if (contentList.size() != 0) { 
					if (contentList.size() >= 200) { 
						continuationData = continuationData + 1;

						mediator.setContinuationData(String.valueOf(continuationData));
					}
				}
				
				// set P8 connection
				String p8RepositoryId = TaskManagerUtil.getP8DefaultRepository(request);
				// A null repository id skips the connection, and so the finally block pops no
				// subject.
				if (p8RepositoryId != null){
					connection = TaskManagerUtil.getConnection(request, p8RepositoryId);
					mediator.setP8Connection(connection);
				}
				
			} catch (Exception exp) {
				Logger.logError(this, methodName, request, exp);
				getMediator(request).addError(
						"taskManager.error.failedToConnectTaskManagerServices", exp);
			}

			// Runs after the inner catch, so JSON is written for both success and handled errors;
			// the disabled-services path already wrote, and its return still passes through the
			// finally.
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw e;
		} finally {
			if (connection != null) {
				UserContext.get().popSubject();
			}
		}
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// executeBaseAction casts getMediator's result to this subtype, so this override and that
		// cast must change together.
		return new AsyncTaskAuditResultSetMediator(request, getResources(request),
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
