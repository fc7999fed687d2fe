// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.property;

import com.filenet.api.collection.DependentObjectList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.PropertyState;
import com.filenet.api.core.EngineObject;
import com.filenet.api.util.Id;
import java.util.Date;

public interface Property {
	String getPropertyName();
	PropertyState getState();
	boolean isSettable();
	Object getObjectValue();
	void setObjectValue(Object value);
	default String getStringValue() { return (String) getObjectValue(); }
	default Integer getInteger32Value() { return (Integer) getObjectValue(); }
	default Double getFloat64Value() { return (Double) getObjectValue(); }
	default Boolean getBooleanValue() { return (Boolean) getObjectValue(); }
	default Date getDateTimeValue() { return (Date) getObjectValue(); }
	default EngineObject getEngineObjectValue() { return (EngineObject) getObjectValue(); }
	default Id getIdValue() { return (Id) getObjectValue(); }
	default IndependentObjectSet getIndependentObjectSetValue() { return (IndependentObjectSet) getObjectValue(); }
	default DependentObjectList getDependentObjectListValue() { return (DependentObjectList) getObjectValue(); }
}
