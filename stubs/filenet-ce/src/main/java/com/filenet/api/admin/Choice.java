// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.core.EngineObject;

public interface Choice extends EngineObject {
	default Integer get_ChoiceIntegerValue() { return (Integer) getProperties().getObjectValue("ChoiceIntegerValue"); }
	default void set_ChoiceIntegerValue(Integer value) { getProperties().putValue("ChoiceIntegerValue", value); }
	default String get_ChoiceStringValue() { return (String) getProperties().getObjectValue("ChoiceStringValue"); }
	default void set_ChoiceStringValue(String value) { getProperties().putValue("ChoiceStringValue", value); }
	default ChoiceType get_ChoiceType() { Integer v = getProperties().getInteger32Value("ChoiceType"); return v == null ? null : ChoiceType.getInstanceFromInt(v); }
	default void set_ChoiceType(ChoiceType value) { getProperties().putValue("ChoiceType", value == null ? null : value.getValue()); }
	default com.filenet.api.collection.ChoiceList get_ChoiceValues() { return (com.filenet.api.collection.ChoiceList) getProperties().getObjectValue("ChoiceValues"); }
	default void set_ChoiceValues(com.filenet.api.collection.ChoiceList value) { getProperties().putValue("ChoiceValues", value); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default void set_DisplayName(String value) { getProperties().putValue("DisplayName", value); }
	default LocalizedStringList get_DisplayNames() { return (LocalizedStringList) getProperties().getObjectValue("DisplayNames"); }
	default void set_DisplayNames(LocalizedStringList value) { getProperties().putValue("DisplayNames", value); }
}
