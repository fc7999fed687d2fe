// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKServerNotAvailable extends DKException {
	public DKServerNotAvailable() { super(); }
	public DKServerNotAvailable(String message) { super(message); }
	public DKServerNotAvailable(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
