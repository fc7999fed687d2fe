// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKUsageError extends DKException {
	public DKUsageError() { super(); }
	public DKUsageError(String message) { super(message); }
	public DKUsageError(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
