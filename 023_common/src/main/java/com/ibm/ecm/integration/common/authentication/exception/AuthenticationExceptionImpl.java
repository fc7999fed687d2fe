/*
 * Unchecked authentication failure that also carries the AuthenticationException marker, so catch
 * blocks can tell it apart from other exceptions.
 */
package com.ibm.ecm.integration.common.authentication.exception;

public class AuthenticationExceptionImpl extends RuntimeException implements
		AuthenticationException {
	private static final long serialVersionUID = 8403284320948932L;

	public AuthenticationExceptionImpl(String msg) {
		super(msg);
	}

	public AuthenticationExceptionImpl(String msg, Throwable cause) {
		super(msg, cause);
	}

	public AuthenticationExceptionImpl(Throwable cause) {
		super(cause);
	}
}
