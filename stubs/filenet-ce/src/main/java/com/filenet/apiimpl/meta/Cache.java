// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.apiimpl.meta;

import com.filenet.api.core.EngineObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.MetadataCache;
import com.filenet.apiimpl.core.Engine;

/** Class descriptions; they are read from the object store on each call, so nothing needs evicting. */
public class Cache implements MetadataCache {

	public ClassDescription getClassDescription(ObjectStore objectStore, String className) {
		return Engine.classDescription(objectStore, className);
	}

	public ClassDescription getClassDescription(EngineObject object) {
		return object.get_ClassDescription();
	}

	public void evictAllClassDescriptions() {
	}
}
