// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface PropertyDefinitionFloat64 extends PropertyDefinition {
	default void set_PropertyDefaultFloat64(Double value) { getProperties().putValue("PropertyDefaultFloat64", value); }
	default void set_PropertyMaximumFloat64(Double value) { getProperties().putValue("PropertyMaximumFloat64", value); }
	default void set_PropertyMinimumFloat64(Double value) { getProperties().putValue("PropertyMinimumFloat64", value); }
}
