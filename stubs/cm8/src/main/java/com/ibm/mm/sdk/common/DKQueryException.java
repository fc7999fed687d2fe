// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKQueryException extends DKException {
	public DKQueryException() { super(); }
	public DKQueryException(String message) { super(message); }
	public DKQueryException(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
