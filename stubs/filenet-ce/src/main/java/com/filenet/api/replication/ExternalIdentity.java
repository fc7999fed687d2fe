// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.replication;

import com.filenet.api.core.EngineObject;

public interface ExternalIdentity extends EngineObject {
	default byte[] get_ReplicationData() { return (byte[]) getProperties().getObjectValue("ReplicationData"); }
}
