// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKNotExistException extends DKException {
	public DKNotExistException() { super(); }
	public DKNotExistException(String message) { super(message); }
	public DKNotExistException(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
