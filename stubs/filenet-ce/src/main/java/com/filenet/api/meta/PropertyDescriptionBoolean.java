// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.BooleanList;

public interface PropertyDescriptionBoolean extends PropertyDescription {
	default Boolean get_PropertyDefaultBoolean() { return (Boolean) getProperties().getObjectValue("PropertyDefaultBoolean"); }
	default BooleanList get_PropertySelectionsBoolean() { return (BooleanList) getProperties().getObjectValue("PropertySelectionsBoolean"); }
}
