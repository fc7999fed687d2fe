// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.util.Id;

public interface PropertyDefinitionObject extends PropertyDefinition {
	default IndependentObject get_PropertyDefaultObject() { return (IndependentObject) getProperties().getObjectValue("PropertyDefaultObject"); }
	default void set_PropertyDefaultObject(IndependentObject value) { getProperties().putValue("PropertyDefaultObject", value); }
	default void set_RequiredClassId(Id value) { getProperties().putValue("RequiredClassId", value); }
}
