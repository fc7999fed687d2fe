// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.events;

import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.core.EngineObject;

public interface SubscribedEvent extends EngineObject {
	default void set_EventClass(EventClassDefinition value) { getProperties().putValue("EventClass", value); }
}
