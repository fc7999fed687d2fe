// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface PropertyDefinitionBoolean extends PropertyDefinition {
	default void set_PropertyDefaultBoolean(Boolean value) { getProperties().putValue("PropertyDefaultBoolean", value); }
}
