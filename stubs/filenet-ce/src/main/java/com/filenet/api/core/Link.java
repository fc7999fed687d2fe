// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ActiveMarkingList;
import com.filenet.api.util.Id;

public interface Link extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_Owner() { return (String) getProperties().getObjectValue("Owner"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
	default ActiveMarkingList get_ActiveMarkings() { return (ActiveMarkingList) getProperties().getObjectValue("ActiveMarkings"); }
	default IndependentObject get_Head() { return (IndependentObject) getProperties().getObjectValue("Head"); }
	default void set_Head(IndependentObject value) { getProperties().putValue("Head", value); }
	/**
	 * Tail can only be set in this stub; the library's Link also has get_Tail, which reads the
	 * tail back as an IndependentObject.
	 */
	default void set_Tail(IndependentObject value) { getProperties().putValue("Tail", value); }
}
