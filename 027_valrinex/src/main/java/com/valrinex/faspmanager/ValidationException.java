package com.valrinex.faspmanager;

/**
 * The parameters of a transfer order are not valid.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
