// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import java.util.Date;

public interface PropertyDefinitionDateTime extends PropertyDefinition {
	default void set_PropertyDefaultDateTime(Date value) { getProperties().putValue("PropertyDefaultDateTime", value); }
}
