// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.util.Id;

public interface PropertyDefinitionId extends PropertyDefinition {
	default void set_PropertyDefaultId(Id value) { getProperties().putValue("PropertyDefaultId", value); }
}
