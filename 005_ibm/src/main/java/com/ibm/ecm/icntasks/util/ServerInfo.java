package com.ibm.ecm.icntasks.util;

import javax.security.auth.Subject;

import com.filenet.api.core.Domain;

/**
 * What a sign-in to a P8 content engine gives a task: the user's subject, to push again on the
 * user context for later calls, and the fetched domain.
 */
public class ServerInfo {

	private final Subject subject;
	private final Domain domain;

	public ServerInfo(Subject subject, Domain domain) {
		this.subject = subject;
		this.domain = domain;
	}

	public Subject getSubject() {
		return subject;
	}

	public Domain getDomain() {
		return domain;
	}
}
