// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKDatabaseLogonFailure extends DKException {
	public DKDatabaseLogonFailure() { super(); }
	public DKDatabaseLogonFailure(String message) { super(message); }
	public DKDatabaseLogonFailure(String message, int errorId, int errorCode) { super(message, errorId, errorCode); }
}
