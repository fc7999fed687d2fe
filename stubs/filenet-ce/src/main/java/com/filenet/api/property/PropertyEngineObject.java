// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.property;

import com.filenet.api.core.ObjectReference;

public interface PropertyEngineObject extends Property {
	ObjectReference getObjectReference();
}
