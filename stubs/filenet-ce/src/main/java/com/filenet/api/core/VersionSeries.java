// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.util.Id;

public interface VersionSeries extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default Versionable get_CurrentVersion() { return (Versionable) getProperties().getObjectValue("CurrentVersion"); }
	default Versionable get_ReleasedVersion() { return (Versionable) getProperties().getObjectValue("ReleasedVersion"); }
}
