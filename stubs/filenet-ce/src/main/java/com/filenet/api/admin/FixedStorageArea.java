// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface FixedStorageArea extends StorageArea {
	default FixedContentDevice get_FixedContentDevice() { return (FixedContentDevice) getProperties().getObjectValue("FixedContentDevice"); }
}
