// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.exception.EngineRuntimeException;

public interface BatchItemHandle {
	IndependentObject getObject();
	boolean hasException();
	EngineRuntimeException getException();
}
