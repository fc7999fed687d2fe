// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.Integer32List;

public interface PropertyDescriptionInteger32 extends PropertyDescription {
	default Integer get_PropertyDefaultInteger32() { return (Integer) getProperties().getObjectValue("PropertyDefaultInteger32"); }
	default Integer get_PropertyMaximumInteger32() { return (Integer) getProperties().getObjectValue("PropertyMaximumInteger32"); }
	default Integer get_PropertyMinimumInteger32() { return (Integer) getProperties().getObjectValue("PropertyMinimumInteger32"); }
	default Integer32List get_PropertySelectionsInteger32() { return (Integer32List) getProperties().getObjectValue("PropertySelectionsInteger32"); }
}
