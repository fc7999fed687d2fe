// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.collection.MarkingList;
import com.filenet.api.core.IndependentlyPersistableObject;

public interface MarkingSet extends IndependentlyPersistableObject {
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default MarkingList get_Markings() { return (MarkingList) getProperties().getObjectValue("Markings"); }
}
