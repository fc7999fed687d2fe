// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKDataObjectNotFound extends DKException {
	public DKDataObjectNotFound() { super(); }
	public DKDataObjectNotFound(String message) { super(message); }
	public DKDataObjectNotFound(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
