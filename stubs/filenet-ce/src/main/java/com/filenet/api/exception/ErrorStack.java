// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.exception;

import java.util.ArrayList;
import java.util.List;

/** The records of a failure and of its causes. */
public class ErrorStack {

	private final ErrorRecord[] records;
	private final ExceptionCode code;

	ErrorStack(EngineRuntimeException failure) {
		code = failure.getExceptionCode();
		List<ErrorRecord> l = new ArrayList<>();
		for (Throwable t = failure; t != null; t = t.getCause())
			l.add(new ErrorRecord(t));
		records = l.toArray(new ErrorRecord[0]);
	}

	/** The code of the failure the stack starts with. */
	public ExceptionCode getExceptionCode() {
		return code;
	}

	public ErrorRecord[] getErrorRecords() {
		return records;
	}
}
