// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.MarkingSetSet;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.collection.PEConnectionPointSet;
import com.filenet.api.util.Id;

public interface Domain extends IndependentlyPersistableObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default ObjectStoreSet get_ObjectStores() { return (ObjectStoreSet) getProperties().getObjectValue("ObjectStores"); }
	default PEConnectionPointSet get_PEConnectionPoints() { return (PEConnectionPointSet) getProperties().getObjectValue("PEConnectionPoints"); }
	default MarkingSetSet get_MarkingSets() { return (MarkingSetSet) getProperties().getObjectValue("MarkingSets"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
}
