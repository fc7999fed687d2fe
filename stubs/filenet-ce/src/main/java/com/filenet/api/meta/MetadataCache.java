// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.core.EngineObject;
import com.filenet.api.core.ObjectStore;

public interface MetadataCache {
	ClassDescription getClassDescription(ObjectStore objectStore, String className);
	ClassDescription getClassDescription(EngineObject object);
}
