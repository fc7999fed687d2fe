package com.valrinex.faspmanager;

/**
 * The transfer manager could not be set up (e.g. its management port could not be opened).
 */
public class InitializationException extends Exception {
	private static final long serialVersionUID = 1L;

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
