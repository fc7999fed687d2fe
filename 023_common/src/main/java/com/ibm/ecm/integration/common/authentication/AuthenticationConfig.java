/*
 * Exposes whether proxy login is allowed, and the proxy account's username and password.
 */
package com.ibm.ecm.integration.common.authentication;

public interface AuthenticationConfig {

	abstract boolean allowProxyLogin();

	abstract String getProxyUsername();

	abstract String getProxyPassword();
}
