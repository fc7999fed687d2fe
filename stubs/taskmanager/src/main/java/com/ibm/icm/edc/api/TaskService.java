// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): it hands each call on,
// in-process, to the Task Manager service stand-in (taskmanager.TaskManagerService) at the URL it is given.
package com.ibm.icm.edc.api;

import com.ibm.json.java.JSONObject;

import java.util.Map;

import taskmanager.TaskManagerService;

/** The task calls of the Task Manager service, made as the service manager's user. */
public class TaskService {

	private final String user;

	TaskService(String user) {
		this.user = user;
	}

	public JSONObject ping(Map<String, String> headers) {
		return TaskManagerService.ping(user);
	}

	public JSONObject scheduleTask(JSONObject taskRequest) {
		return TaskManagerService.schedule(user, taskRequest);
	}

	public JSONObject scheduleTask(Map<String, String> headers, JSONObject taskRequest) {
		return TaskManagerService.schedule(user, taskRequest);
	}

	public JSONObject rescheduleTask(Map<String, String> headers, long taskId, JSONObject taskRequest) {
		return TaskManagerService.reschedule(user, taskId, taskRequest);
	}

	public JSONObject retrieveTask(Map<String, String> headers, long taskId, boolean option1, boolean option2) {
		return TaskManagerService.retrieve(user, taskId);
	}

	/** The tasks the SQL condition on the task table's columns selects, in the order given, one page of them. */
	public JSONObject listTasksByDynamicQuery(Map<String, String> headers, String whereClause, String orderBy,
			boolean ascending, int continuation, int pageSize) {
		return TaskManagerService.listTasks(user, whereClause, orderBy, continuation, pageSize);
	}

	public JSONObject listTaskExecutionRecords(Map<String, String> headers, long taskId) {
		return TaskManagerService.listExecutionRecords(user, taskId);
	}

	public void pause(Map<String, String> headers, long taskId) {
		TaskManagerService.pause(user, taskId);
	}

	public void deleteTask(Map<String, String> headers, long taskId, boolean option1, boolean option2) {
		TaskManagerService.delete(user, taskId, option1, option2);
	}

	public void deleteTaskErrors(Map<String, String> headers, long taskId) {
		TaskManagerService.deleteErrors(user, taskId);
	}
}
