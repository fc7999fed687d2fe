package com.valrinex.faspmanager;

/**
 * The operation does not apply to this kind of session.
 */
public class InvalidOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidOperationException(String message) {
		super(message);
	}
}
