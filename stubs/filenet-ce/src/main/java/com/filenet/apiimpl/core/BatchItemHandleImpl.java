// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.apiimpl.core;

import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.exception.EngineRuntimeException;

/** An object of a batch and the failure it met, if any. */
public class BatchItemHandleImpl implements BatchItemHandle {

	private final IndependentObject object;
	private EngineRuntimeException exception;

	public BatchItemHandleImpl(IndependentObject object) {
		this.object = object;
	}

	public IndependentObject getObject() {
		return object;
	}

	public boolean hasException() {
		return exception != null;
	}

	public EngineRuntimeException getException() {
		return exception;
	}

	public void setException(EngineRuntimeException exception) {
		this.exception = exception;
	}
}
