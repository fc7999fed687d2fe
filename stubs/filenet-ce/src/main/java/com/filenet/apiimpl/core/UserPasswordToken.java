// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.apiimpl.core;

import javax.security.auth.Subject;

import com.filenet.api.util.UserContext;

/** A user and password that give a subject (checked as by UserContext.createSubject). */
public class UserPasswordToken {

	private final String user, password, stanza;
	private String providerURL;

	public UserPasswordToken(String user, String password, String stanza) {
		this.user = user;
		this.password = password;
		this.stanza = stanza;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public Subject getSubject() {
		return UserContext.createSubject(providerURL == null ? null : Engine.connection(providerURL), user, password, stanza);
	}
}
