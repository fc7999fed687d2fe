// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): it hands each call on,
// in-process, to the Task Manager service stand-in (taskmanager.TaskManagerService) at the URL it is given.
package com.ibm.icm.edc.api;

import com.ibm.websphere.security.auth.WSSubject;

import taskmanager.TaskManagerService;

public class ServiceManager {

	private final String url;
	private final String userId;

	ServiceManager(String url, String userId) {
		this.url = url;
		this.userId = userId;
	}

	public TaskService getTaskService() {
		return new TaskService(user());
	}

	public AuditService getAuditService() {
		return new AuditService(user());
	}

	/** The user the calls are made as: the one signed in with, else the caller the application server knows. */
	private String user() {
		if (url == null || !url.startsWith(TaskManagerService.URL))
			throw new IllegalStateException("There is no Task Manager service at " + url + "; the service is at " + TaskManagerService.URL);
		TaskManagerService.start();
		return userId != null ? userId : WSSubject.getCallerPrincipal();
	}
}
