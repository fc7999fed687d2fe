// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): plain stand-in. The Task
// Manager service is a separate server that is not part of this installation, so every call reports that.
package com.ibm.icm.edc.api;

import com.ibm.json.java.JSONObject;

import java.util.Map;

/** The task calls of the Task Manager service; each one throws IllegalStateException here. */
public class TaskService {

	private final String url;

	TaskService(String url) {
		this.url = url;
	}

	public JSONObject ping(Map<String, String> headers) {
		throw ServiceManager.unavailable(url);
	}

	public JSONObject scheduleTask(JSONObject taskRequest) {
		throw ServiceManager.unavailable(url);
	}

	public JSONObject scheduleTask(Map<String, String> headers, JSONObject taskRequest) {
		throw ServiceManager.unavailable(url);
	}

	public JSONObject rescheduleTask(Map<String, String> headers, long taskId, JSONObject taskRequest) {
		throw ServiceManager.unavailable(url);
	}

	public JSONObject retrieveTask(Map<String, String> headers, long taskId, boolean option1, boolean option2) {
		throw ServiceManager.unavailable(url);
	}

	public JSONObject listTasksByDynamicQuery(Map<String, String> headers, String whereClause, String orderBy,
			boolean ascending, int continuation, int pageSize) {
		throw ServiceManager.unavailable(url);
	}

	public JSONObject listTaskExecutionRecords(Map<String, String> headers, long taskId) {
		throw ServiceManager.unavailable(url);
	}

	public void pause(Map<String, String> headers, long taskId) {
		throw ServiceManager.unavailable(url);
	}

	public void deleteTask(Map<String, String> headers, long taskId, boolean option1, boolean option2) {
		throw ServiceManager.unavailable(url);
	}

	public void deleteTaskErrors(Map<String, String> headers, long taskId) {
		throw ServiceManager.unavailable(url);
	}
}
