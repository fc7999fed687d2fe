// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.util.Id;

public interface Marking extends IndependentlyPersistableObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default Integer get_ConstraintMask() { return (Integer) getProperties().getObjectValue("ConstraintMask"); }
	default Integer get_MarkingUseGranted() { return (Integer) getProperties().getObjectValue("MarkingUseGranted"); }
	default String get_MarkingValue() { return (String) getProperties().getObjectValue("MarkingValue"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
}
