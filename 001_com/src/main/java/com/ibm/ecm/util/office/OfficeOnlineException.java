package com.ibm.ecm.util.office;

/**
 * A failure of an Office Online (WOPI) request, with the HTTP status the WOPI client is answered
 * with.
 */
public class OfficeOnlineException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	/**
	 * @param statusCode the HTTP status of the response, e.g. 404 or 409
	 * @param message the reason, sent in the X-WOPI-ServerError header
	 */
	public OfficeOnlineException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
