/*
 * Contract to set, clear and read the current authentication context from a user id, password and
 * SSO flag.
 */
package com.ibm.ecm.integration.common.authentication;

public interface AuthenticationHandler {

	abstract void setAuthenticationContext(String userid, String password,
			boolean bSSOSignon);

	abstract void resetAuthenticationContext();

	abstract public AuthenticationContext getAuthenticationContext();
}
