// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKLogonFailure extends DKException {
	public DKLogonFailure() { super(); }
	public DKLogonFailure(String message) { super(message); }
	public DKLogonFailure(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
