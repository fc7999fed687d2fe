// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.core.EngineObject;

public interface ActiveMarking extends EngineObject {
	default Marking get_Marking() { return (Marking) getProperties().getObjectValue("Marking"); }
}
