// Stand-in for the application server's security exception (com.ibm.websphere.security), as the project's callers use it.
package com.ibm.websphere.security;

public class WSSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSSecurityException(String message) {
		super(message);
	}
}
