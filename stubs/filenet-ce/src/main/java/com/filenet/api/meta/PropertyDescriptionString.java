// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.StringList;
import com.filenet.api.security.MarkingSet;

public interface PropertyDescriptionString extends PropertyDescription {
	default Boolean get_IsCBREnabled() { return (Boolean) getProperties().getObjectValue("IsCBREnabled"); }
	default MarkingSet get_MarkingSet() { return (MarkingSet) getProperties().getObjectValue("MarkingSet"); }
	default Integer get_MaximumLengthString() { return (Integer) getProperties().getObjectValue("MaximumLengthString"); }
	default String get_PropertyDefaultString() { return (String) getProperties().getObjectValue("PropertyDefaultString"); }
	default StringList get_PropertySelectionsString() { return (StringList) getProperties().getObjectValue("PropertySelectionsString"); }
	default Boolean get_UsesLongColumn() { return (Boolean) getProperties().getObjectValue("UsesLongColumn"); }
}
