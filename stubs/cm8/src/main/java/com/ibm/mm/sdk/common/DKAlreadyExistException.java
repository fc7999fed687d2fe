// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKAlreadyExistException extends DKException {
	public DKAlreadyExistException() { super(); }
	public DKAlreadyExistException(String message) { super(message); }
	public DKAlreadyExistException(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
