// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.util.Id;

public interface PEConnectionPoint extends IndependentlyPersistableObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default IsolatedRegion get_IsolatedRegion() { return (IsolatedRegion) getProperties().getObjectValue("IsolatedRegion"); }
}
