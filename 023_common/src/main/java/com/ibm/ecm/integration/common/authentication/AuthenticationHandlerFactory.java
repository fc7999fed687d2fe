/*
 * Returns a new AuthenticationHandlerTLS on each call; all those instances share its static
 * per-thread slot.
 */
package com.ibm.ecm.integration.common.authentication;

public class AuthenticationHandlerFactory {

	public static AuthenticationHandler getHandler() {

		return new AuthenticationHandlerTLS();
	}
}
