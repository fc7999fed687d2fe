// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): plain stand-in. The Task
// Manager service is a separate server that is not part of this installation, so every call reports that.
package com.ibm.icm.edc.api;

import com.ibm.json.java.JSONObject;

import java.util.Map;

/** The audit calls of the Task Manager service; each one throws IllegalStateException here. */
public class AuditService {

	private final String url;

	AuditService(String url) {
		this.url = url;
	}

	public JSONObject listAuditsByDynamicQuery(Map<String, String> headers, String whereClause, String orderBy,
			boolean ascending, int pageSize, int continuation) {
		throw ServiceManager.unavailable(url);
	}
}
