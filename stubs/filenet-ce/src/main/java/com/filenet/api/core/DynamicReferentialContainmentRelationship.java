// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

public interface DynamicReferentialContainmentRelationship extends ReferentialContainmentRelationship {
	default VersionSeries get_VersionSeries() { return (VersionSeries) getProperties().getObjectValue("VersionSeries"); }
}
