// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

public interface ContentElement extends EngineObject {
	default String get_ContentType() { return (String) getProperties().getObjectValue("ContentType"); }
	default Integer get_ElementSequenceNumber() { return (Integer) getProperties().getObjectValue("ElementSequenceNumber"); }
}
