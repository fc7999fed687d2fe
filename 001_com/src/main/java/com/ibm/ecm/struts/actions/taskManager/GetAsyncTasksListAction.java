/*
 * Lists task-manager tasks, filtered, sorted and paged by request parameters, and returns them
 * through an AsyncTaskResultSetMediator. executeBaseAction maps the requested sort column to a
 * database column or drops it. It builds a where clause from the parent, status, handler type,
 * name, recurrence and creator filters, and asks the task service for a page of 200 rows. It then
 * records continuation data, sort state and recurring-display mode on the mediator, and attaches a
 * P8Connection when a default repository exists; the outer finally pops the UserContext subject
 * only in that case.
 */
package com.ibm.ecm.struts.actions.taskManager;

import com.filenet.api.util.UserContext;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.AsyncTaskResultSetMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.icm.edc.api.Constants;
import com.ibm.icm.edc.api.ServiceManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class GetAsyncTasksListAction extends BaseAction implements
		Constants, ParamConstants {
	/**
	 * Maps client column names to database columns for ORDER BY; the double-brace initializer
	 * fills an anonymous HashMap, which is then wrapped read-only.
	 */
	private static Map<String, String> columnMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {
				{
					put("typeInternalIconColumn", "handler_name"); //$NON-NLS-1$ //$NON-NLS-2$
					put("statusInternalIconColumn", "status"); //$NON-NLS-1$ //$NON-NLS-2$
					put("repeatCycle", "repeat_period"); //$NON-NLS-1$ //$NON-NLS-2$
					put("startTime", "start_time"); //$NON-NLS-1$ //$NON-NLS-2$
					put("endTime", "stop_time"); //$NON-NLS-1$ //$NON-NLS-2$
					put("createdBy", "created_by"); //$NON-NLS-1$ //$NON-NLS-2$

				}
			});

	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		P8Connection connection = null;
		try {
			try {
				String taskType = request.getParameter("taskType"); //$NON-NLS-1$
				String taskStatus = request.getParameter("taskStatus"); //$NON-NLS-1$
				String continuationDataString = request.getParameter("continuationData"); //$NON-NLS-1$ 
				String isRecurring = request.getParameter("isRecurring");
				String currentUser = request.getParameter("userId");
				String orderBy = request.getParameter("sortBy"); // $NON-NLS-1$ 
				String orderByAscending = request.getParameter("sortAsc"); // $NON-NLS-1$
				String sortIndex = request.getParameter("sortIndex"); // $NON-NLS-1$
				String nameContains = request.getParameter("nameFilter"); // $NON-NLS-1$
				String parent = request.getParameter("parent"); // $NON-NLS-1$

				// A known client name is translated, and any other name is kept only if
				// isColumnName accepts it. For example, "startTime" becomes start_time, "name" is
				// kept, and "name desc" is dropped because of the space, which falls back to
				// start_time desc below.
				if (orderBy!=null){
					String orderByConvert = columnMap.get(orderBy);
					if (orderByConvert!=null){
						orderBy = orderByConvert;
					} else if (!isColumnName(orderBy)){
						orderBy = null;
					}
				}
				
				AsyncTaskResultSetMediator mediator = (AsyncTaskResultSetMediator) getMediator(request);
				
				int continuationData = 0;
				
				Logger.logDebug(this, methodName, request, "taskType: " + taskType + " taskStatus: " + taskStatus); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				Logger.logDebug(this, methodName, request,
						"Attempting to login into task manager"); //$NON-NLS-1$
				
				if (!TaskManagerUtil.isTaskManagerEnabled(request)) {
					getMediator(request).addError(
							"taskManager.error.disabledTaskManagerServices");
					writeJSONMediator(request, response);
					return;
				}
				ServiceManager taskManager = TaskManagerUtil.login(request);

				StringBuilder whereConditions = new StringBuilder();
				// parent is the only condition appended without a leading " and "; every later
				// condition starts with one, which is stripped below if it ends up first.
				if (parent!=null){
					whereConditions.append("parent = '" + parent.replace("'", "''") + "'");
				}
				if ((taskStatus != null) && (!taskStatus.isEmpty())) {
					// Status is parsed as an int and embedded unquoted; a non-numeric value throws
					// and is reported as an error.
					whereConditions.append(" and status = " + Integer.parseInt(taskStatus)); //$NON-NLS-1$
				}
				if ((taskType != null) && (!taskType.isEmpty())) {
					// "all" adds no type condition. A comma list becomes one parenthesised OR
					// group, e.g. "a,b" gives " and (handler_name = 'a' or handler_name = 'b') ",
					// with " or " written before every element except the first.
					if (!taskType.equals("all")){
						if (taskType.contains(",")){ //$NON-NLS-1$
							String[] types = taskType.split(","); //$NON-NLS-1$
							whereConditions.append(" and ("); //$NON-NLS-1$
							for (int i=0;i<types.length;i++){
								if (i!=types.length && i!=0){
									whereConditions.append(" or "); //$NON-NLS-1$
								}
								whereConditions.append("handler_name = '" + types[i].replace("'", "''") + "'"); //$NON-NLS-1$ //$NON-NLS-2$
							}
							whereConditions.append(") "); //$NON-NLS-1$
						} else{
								whereConditions.append(" and handler_name = '" + taskType.replace("'", "''") + "'"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				
				if (nameContains!=null && !nameContains.isEmpty()){
					// The escaped text is wrapped in % wildcards so LIKE matches it anywhere in
					// the name.
					nameContains = "%" + EncodingUtil.escapeSQLString(nameContains) + "%"; //$NON-NLS-1$ //$NON-NLS-2$
					whereConditions.append(" and name like '" + nameContains + "'");					 //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				if (isRecurring!=null){
					// Boolean's String constructor yields true only for "true", ignoring case, so
					// "yes" or "1" select task_mode = 0. Any non-null value still turns on the
					// recurring display below.
					if (new Boolean(isRecurring)){
						whereConditions.append(" and (task_mode = 4 or task_mode = 1)"); //$NON-NLS-1$
					} else{
						whereConditions.append(" and task_mode = 0"); //$NON-NLS-1$
					}
				}
				
				if (currentUser!=null){
					whereConditions.append(" and created_by = '" + currentUser.replace("'", "''") + "'");	 //$NON-NLS-1$ //$NON-NLS-2$
				}
				

				StringBuilder orderByString = new StringBuilder();
				// A sort column is used only together with sortIndex. A sortAsc of "-1" appends
				// desc, giving e.g. "start_time  desc"; any other numeric value keeps ascending
				// order, and a non-numeric one fails the request.
				if (orderBy!=null && sortIndex!=null){
					orderByString.append(orderBy);
					orderByString.append(" ");				 //$NON-NLS-1$
					if (orderByAscending!=null){
						if (orderByAscending.equals("-1")){
							orderByString.append(" desc");									 //$NON-NLS-1$
						}
						mediator.setSortDirection(Integer.parseInt(orderByAscending));
					}
					mediator.setSortIndex(Integer.parseInt(sortIndex));
				} else{
					orderByString.append("start_time desc");				 //$NON-NLS-1$
				}
				
				if (continuationDataString != null) {
					continuationData = Integer.parseInt(continuationDataString);
				}
				
				// Trimming and then removing a leading "and" turns e.g. " and status = 2" into
				// "status = 2"; with no filters at all an empty clause is passed.
				String whereConditionString = whereConditions.toString().trim();		
				
				if(whereConditionString.startsWith("and")) //$NON-NLS-1$ 
				{
					whereConditionString = whereConditionString.substring(3).trim();
				}
				Logger.logDebug(this, methodName, request,
						"Filter where condition: " + whereConditionString //$NON-NLS-1$
								+ " continuationDataString: " //$NON-NLS-1$
								+ continuationDataString);

				JSONObject jsonResponse = taskManager
						.getTaskService()
						.listTasksByDynamicQuery(
								TaskManagerUtil.getRequestHeaders(request), 
								whereConditionString,					 
								orderByString.toString(),
								true, 
								continuationData, 
								200
								);			

				JSONArray taskList = (JSONArray) jsonResponse.get("content"); //$NON-NLS-1$
				// if showing table as recurring group display, let the client handle the grouping
				if (isRecurring != null){ 
					mediator.setIsRecurringDisplay(true);
				}

				// use grouping/continuation offset
				if (taskList.size()!=0){ 
					// A full page of 200 rows sets the next continuation value, e.g. 0 becomes
					// "1"; a shorter page leaves it unset.
					if (taskList.size() >= 200){ 
						continuationData = continuationData + 1;
						mediator.setContinuationData(String.valueOf(continuationData)); 					 					
					} 
				}
				
				mediator.setContentList(taskList);	
				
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
			if (connection != null) {
				UserContext.get().popSubject();
			}
		}
	}

	/**
	 * Accepts only non-empty names made of ASCII letters, digits and underscores, so a sort name
	 * that is not in columnMap reaches ORDER BY only in that form.
	 */
	private static boolean isColumnName(String name) {
		if (name.isEmpty()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_')) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new AsyncTaskResultSetMediator(request, getResources(request),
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
