// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.BinaryList;

public interface PropertyDescriptionBinary extends PropertyDescription {
	default Integer get_MaximumLengthBinary() { return (Integer) getProperties().getObjectValue("MaximumLengthBinary"); }
	default byte[] get_PropertyDefaultBinary() { return (byte[]) getProperties().getObjectValue("PropertyDefaultBinary"); }
	default BinaryList get_PropertySelectionBinary() { return (BinaryList) getProperties().getObjectValue("PropertySelectionBinary"); }
}
