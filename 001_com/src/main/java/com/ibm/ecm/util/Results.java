package com.ibm.ecm.util;

/**
 * The body of the reply to an HTTP request sent by {@link BaseUtil}.
 */
public class Results {

	private final byte[] results;

	public Results(byte[] results) {
		this.results = results == null ? new byte[0] : results;
	}

	/**
	 * The reply body; empty when there was none.
	 */
	public byte[] getResults() {
		return results;
	}
}
