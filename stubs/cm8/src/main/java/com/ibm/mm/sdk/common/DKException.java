// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Base of the client API's checked errors; carries a message id and an error code. */
public class DKException extends Exception {
	private int errorId;
	private int errorCode;
	private String errorState = "";

	public DKException() { super(); }
	public DKException(String message) { super(message); }
	public DKException(String message, int errorId, int errorCode) { super(message); this.errorId = errorId; this.errorCode = errorCode; }

	public int getErrorId() { return errorId; }
	public int errorCode() { return errorCode; }
	public String errorState() { return errorState; }
	public String name() { return getClass().getSimpleName(); }
}
