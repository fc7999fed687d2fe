// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): plain stand-in. The Task
// Manager service is a separate server that is not part of this installation, so every call reports that.
package com.ibm.icm.edc.api;

public class ServiceManager {

	private final String url;

	ServiceManager(String url) {
		this.url = url;
	}

	public TaskService getTaskService() {
		return new TaskService(url);
	}

	public AuditService getAuditService() {
		return new AuditService(url);
	}

	static IllegalStateException unavailable(String url) {
		return new IllegalStateException("The Task Manager service" + (url != null ? " at " + url : "")
				+ " is not part of this installation; the request was not sent.");
	}
}
