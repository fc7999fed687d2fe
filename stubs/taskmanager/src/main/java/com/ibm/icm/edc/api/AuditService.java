// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): it hands each call on,
// in-process, to the Task Manager service stand-in (taskmanager.TaskManagerService) at the URL it is given.
package com.ibm.icm.edc.api;

import com.ibm.json.java.JSONObject;

import java.util.Map;

import taskmanager.TaskManagerService;

/** The audit calls of the Task Manager service. */
public class AuditService {

	private final String user;

	AuditService(String user) {
		this.user = user;
	}

	/** The audit records the SQL condition on the audit table's columns selects, in the order given, one page of them. */
	public JSONObject listAuditsByDynamicQuery(Map<String, String> headers, String whereClause, String orderBy,
			boolean ascending, int pageSize, int continuation) {
		return TaskManagerService.listAudits(user, whereClause, orderBy, continuation, pageSize);
	}
}
