// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.exception;

import java.util.Arrays;

/** A failure of a server call, with its code and details. */
public class EngineRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ExceptionCode code;

	public EngineRuntimeException(ExceptionCode code, Object... details) {
		super(code + (details == null || details.length == 0 ? "" : " " + Arrays.toString(details)),
				details != null && details.length > 0 && details[details.length - 1] instanceof Throwable ? (Throwable) details[details.length - 1] : null);
		this.code = code;
	}

	public ExceptionCode getExceptionCode() {
		return code;
	}

	/** This failure and its causes, one record each. */
	public ErrorStack getAsErrorStack() {
		return new ErrorStack(this);
	}
}
