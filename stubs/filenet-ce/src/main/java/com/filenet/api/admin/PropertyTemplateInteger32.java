// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface PropertyTemplateInteger32 extends PropertyTemplate {
	default Integer get_PropertyDefaultInteger32() { return (Integer) getProperties().getObjectValue("PropertyDefaultInteger32"); }
	default void set_PropertyDefaultInteger32(Integer value) { getProperties().putValue("PropertyDefaultInteger32", value); }
	default Integer get_PropertyMaximumInteger32() { return (Integer) getProperties().getObjectValue("PropertyMaximumInteger32"); }
	default void set_PropertyMaximumInteger32(Integer value) { getProperties().putValue("PropertyMaximumInteger32", value); }
	default Integer get_PropertyMinimumInteger32() { return (Integer) getProperties().getObjectValue("PropertyMinimumInteger32"); }
	default void set_PropertyMinimumInteger32(Integer value) { getProperties().putValue("PropertyMinimumInteger32", value); }
	default void set_ChoiceList(com.filenet.api.admin.ChoiceList value) { getProperties().putValue("ChoiceList", value); }
}
