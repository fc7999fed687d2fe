// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface PropertyDefinitionInteger32 extends PropertyDefinition {
	default Integer get_PropertyDefaultInteger32() { return (Integer) getProperties().getObjectValue("PropertyDefaultInteger32"); }
	default void set_PropertyDefaultInteger32(Integer value) { getProperties().putValue("PropertyDefaultInteger32", value); }
	default void set_PropertyMaximumInteger32(Integer value) { getProperties().putValue("PropertyMaximumInteger32", value); }
	default void set_PropertyMinimumInteger32(Integer value) { getProperties().putValue("PropertyMinimumInteger32", value); }
	default void set_ChoiceList(com.filenet.api.admin.ChoiceList value) { getProperties().putValue("ChoiceList", value); }
}
