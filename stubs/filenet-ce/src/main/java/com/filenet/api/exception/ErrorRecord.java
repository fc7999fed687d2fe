// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.exception;

/** One failure of an error stack. */
public class ErrorRecord {

	private final Throwable failure;

	ErrorRecord(Throwable failure) {
		this.failure = failure;
	}

	/** Where the failure came from: the class of its first stack frame. */
	public String getSource() {
		StackTraceElement[] trace = failure.getStackTrace();
		return trace.length == 0 ? failure.getClass().getName() : trace[0].getClassName();
	}

	@Override
	public String toString() {
		return String.valueOf(failure.getMessage());
	}
}
