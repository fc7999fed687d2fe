/*
 * Keeps the authentication context in a static ThreadLocal, so every handler instance on a thread
 * sees the same context and other threads never see it.
 */
package com.ibm.ecm.integration.common.authentication;

public class AuthenticationHandlerTLS implements AuthenticationHandler {
	static final String className = "com.ibm.ecm.integration.common.authentication.AuthenticationHandlerTLS";

	static final String WS_PARAM_CREDENTIAL = "credential";
	final static String KEY_AUTHORIZATION_IN_HEADER = "Authorization";
	final static String USERID_PASSWORD_SEPARATOR = ":";

	/**
	 * Values stay until reset, so a pooled request thread keeps its last context unless a caller
	 * clears it after each request.
	 */
	private static ThreadLocal<AuthenticationContext> authenticationContextThreadLocal_ = new ThreadLocal<AuthenticationContext>();

	@Override
	public AuthenticationContext getAuthenticationContext() {
		return authenticationContextThreadLocal_.get();
	}

	@Override
	public void setAuthenticationContext(String userId, String password,
			boolean sso) {
		authenticationContextThreadLocal_.set(new AuthenticationContext(userId,
				password, sso));
	}

	@Override
	public void resetAuthenticationContext() {
		// Sets null instead of calling remove(), so a later get() on this thread returns null.
		authenticationContextThreadLocal_.set(null);
	}
}
