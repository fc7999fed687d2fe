// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface PropertyTemplateString extends PropertyTemplate {
	default Integer get_MaximumLengthString() { return (Integer) getProperties().getObjectValue("MaximumLengthString"); }
	default void set_MaximumLengthString(Integer value) { getProperties().putValue("MaximumLengthString", value); }
	default String get_PropertyDefaultString() { return (String) getProperties().getObjectValue("PropertyDefaultString"); }
	default void set_PropertyDefaultString(String value) { getProperties().putValue("PropertyDefaultString", value); }
	default void set_ChoiceList(com.filenet.api.admin.ChoiceList value) { getProperties().putValue("ChoiceList", value); }
}
