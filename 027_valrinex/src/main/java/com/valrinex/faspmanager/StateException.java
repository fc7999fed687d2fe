package com.valrinex.faspmanager;

/**
 * The session is not in a state that allows the operation.
 */
public class StateException extends Exception {
	private static final long serialVersionUID = 1L;

	public StateException(String message) {
		super(message);
	}
}
