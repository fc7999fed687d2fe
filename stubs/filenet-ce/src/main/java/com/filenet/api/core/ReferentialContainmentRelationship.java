// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.util.Id;

public interface ReferentialContainmentRelationship extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_ContainmentName() { return (String) getProperties().getObjectValue("ContainmentName"); }
	default void set_ContainmentName(String value) { getProperties().putValue("ContainmentName", value); }
	default IndependentObject get_Head() { return (IndependentObject) getProperties().getObjectValue("Head"); }
	default void set_Head(IndependentObject value) { getProperties().putValue("Head", value); }
	default IndependentObject get_Tail() { return (IndependentObject) getProperties().getObjectValue("Tail"); }
	default void set_Tail(IndependentObject value) { getProperties().putValue("Tail", value); }
}
