// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.property;

import com.filenet.api.collection.DependentObjectList;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.StringList;
import com.filenet.api.core.EngineObject;
import com.filenet.api.util.Id;
import java.util.Date;
import java.util.Iterator;

public interface Properties {
	Property get(String propertyName);
	boolean isPropertyPresent(String propertyName);
	Iterator iterator();
	int size();
	Property[] toArray();
	Object getObjectValue(String propertyName);
	/**
	 * Unlike the real Properties class, which has one putValue overload per property type (String,
	 * Integer, Date, Id and so on), this stub has a single putValue that takes any Object, so a
	 * value of a type the library has no overload for still compiles against this stub.
	 */
	void putValue(String propertyName, Object value);
	void putObjectValue(String propertyName, Object value);
	boolean isDirty();
	default String getStringValue(String propertyName) { return (String) getObjectValue(propertyName); }
	default Integer getInteger32Value(String propertyName) { return (Integer) getObjectValue(propertyName); }
	default Double getFloat64Value(String propertyName) { return (Double) getObjectValue(propertyName); }
	default Boolean getBooleanValue(String propertyName) { return (Boolean) getObjectValue(propertyName); }
	default Date getDateTimeValue(String propertyName) { return (Date) getObjectValue(propertyName); }
	default Id getIdValue(String propertyName) { return (Id) getObjectValue(propertyName); }
	default byte[] getBinaryValue(String propertyName) { return (byte[]) getObjectValue(propertyName); }
	default EngineObject getEngineObjectValue(String propertyName) { return (EngineObject) getObjectValue(propertyName); }
	default IndependentObjectSet getIndependentObjectSetValue(String propertyName) { return (IndependentObjectSet) getObjectValue(propertyName); }
	default DependentObjectList getDependentObjectListValue(String propertyName) { return (DependentObjectList) getObjectValue(propertyName); }
	default StringList getStringListValue(String propertyName) { return (StringList) getObjectValue(propertyName); }
	default IdList getIdListValue(String propertyName) { return (IdList) getObjectValue(propertyName); }
}
