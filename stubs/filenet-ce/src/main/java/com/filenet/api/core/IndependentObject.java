// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;

public interface IndependentObject extends EngineObject {
	ObjectReference getObjectReference();
	void fetchProperties(String[] propertyNames);
	void fetchProperties(PropertyFilter filter);
	Property fetchProperty(String propertyName, PropertyFilter filter);
	void refresh();
	void refresh(String[] propertyNames);
	void refresh(PropertyFilter filter);
}
