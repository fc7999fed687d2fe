// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.property;

import com.filenet.api.collection.Integer32List;

public interface PropertyInteger32List extends Property {
	default Integer32List getInteger32ListValue() { return (Integer32List) getObjectValue(); }
}
