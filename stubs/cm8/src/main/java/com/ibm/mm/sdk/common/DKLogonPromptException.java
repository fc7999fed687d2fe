// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKLogonPromptException extends DKLogonFailure {
	public DKLogonPromptException() { super(); }
	public DKLogonPromptException(String message) { super(message); }
	public DKLogonPromptException(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
