// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKInvalidPasswordException extends DKLogonFailure {
	public DKInvalidPasswordException() { super(); }
	public DKInvalidPasswordException(String message) { super(message); }
	public DKInvalidPasswordException(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
