// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface CMODFixedContentDevice extends FixedContentDevice {
	default Integer get_CMODPort() { return (Integer) getProperties().getObjectValue("CMODPort"); }
	default String get_CMODServerName() { return (String) getProperties().getObjectValue("CMODServerName"); }
}
