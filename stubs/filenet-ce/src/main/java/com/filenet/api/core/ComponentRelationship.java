// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

public interface ComponentRelationship extends IndependentlyPersistableObject, RepositoryObject {
	default void set_ChildComponent(Document value) { getProperties().putValue("ChildComponent", value); }
	default void set_ParentComponent(Document value) { getProperties().putValue("ParentComponent", value); }
}
