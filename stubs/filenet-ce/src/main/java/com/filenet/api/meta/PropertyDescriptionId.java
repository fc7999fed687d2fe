// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.IdList;
import com.filenet.api.util.Id;

public interface PropertyDescriptionId extends PropertyDescription {
	default Id get_PropertyDefaultId() { return (Id) getProperties().getObjectValue("PropertyDefaultId"); }
	default IdList get_PropertySelectionsId() { return (IdList) getProperties().getObjectValue("PropertySelectionsId"); }
}
