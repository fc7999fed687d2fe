// Stand-in for the archive client API (in-memory): an error reported by the archive, with its id and text.
// Unchecked: the web app catches it also around code that cannot throw it (ODSessionListener).
package com.ibm.edms.od;

public class ODException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int errorId;

	public ODException(int errorId, String errorMsg) {
		super(errorMsg);
		this.errorId = errorId;
	}

	public int getErrorId() { return errorId; }

	public String getErrorMsg() { return getMessage(); }
}
