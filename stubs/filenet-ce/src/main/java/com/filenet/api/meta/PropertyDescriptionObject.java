// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.DependentObjectList;
import com.filenet.api.constants.SecurityProxyType;
import com.filenet.api.core.IndependentObject;

public interface PropertyDescriptionObject extends PropertyDescription {
	default IndependentObject get_PropertyDefaultObject() { return (IndependentObject) getProperties().getObjectValue("PropertyDefaultObject"); }
	default DependentObjectList get_PropertySelectionsObject() { return (DependentObjectList) getProperties().getObjectValue("PropertySelectionsObject"); }
	default ClassDescription get_RequiredClass() { return (ClassDescription) getProperties().getObjectValue("RequiredClass"); }
	default SecurityProxyType get_SecurityProxyType() { Integer v = getProperties().getInteger32Value("SecurityProxyType"); return v == null ? null : SecurityProxyType.getInstanceFromInt(v); }
}
