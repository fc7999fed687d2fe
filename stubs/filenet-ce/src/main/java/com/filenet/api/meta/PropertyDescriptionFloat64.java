// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.Float64List;

public interface PropertyDescriptionFloat64 extends PropertyDescription {
	default Double get_PropertyDefaultFloat64() { return (Double) getProperties().getObjectValue("PropertyDefaultFloat64"); }
	default Double get_PropertyMaximumFloat64() { return (Double) getProperties().getObjectValue("PropertyMaximumFloat64"); }
	default Double get_PropertyMinimumFloat64() { return (Double) getProperties().getObjectValue("PropertyMinimumFloat64"); }
	default Float64List get_PropertySelectionsFloat64() { return (Float64List) getProperties().getObjectValue("PropertySelectionsFloat64"); }
}
