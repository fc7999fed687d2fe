package com.valrinex.faspmanager;

/**
 * The ascp program could not be started.
 */
public class LaunchException extends Exception {
	private static final long serialVersionUID = 1L;

	public LaunchException(Throwable cause) {
		super(cause);
	}
}
