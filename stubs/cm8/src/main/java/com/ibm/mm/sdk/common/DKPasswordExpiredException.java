// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKPasswordExpiredException extends DKLogonFailure {
	public DKPasswordExpiredException() { super(); }
	public DKPasswordExpiredException(String message) { super(message); }
	public DKPasswordExpiredException(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
