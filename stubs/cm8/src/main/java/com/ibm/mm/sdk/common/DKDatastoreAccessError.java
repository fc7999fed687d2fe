// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKDatastoreAccessError extends DKException {
	public DKDatastoreAccessError() { super(); }
	public DKDatastoreAccessError(String message) { super(message); }
	public DKDatastoreAccessError(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
