// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.cache;

public class InvalidArgumentException extends Exception {
	public InvalidArgumentException(String message) { super(message); }
}
