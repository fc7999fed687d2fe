package com.ibm.ecm.util.container;

import java.io.Serializable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * A container (JAAS) sign-on of a user, as the container logon action keeps it in the session:
 * the user id, the login context that signed the user on and the resulting subject.
 */
public class ContainerConnection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	/**
	 * The login context and the subject are not serializable; they are gone after the session is
	 * restored.
	 */
	private transient LoginContext loginContext;
	private transient Subject subject;

	public ContainerConnection(String userId, LoginContext loginContext, Subject subject) {
		this.userId = userId;
		this.loginContext = loginContext;
		this.subject = subject;
	}
}
