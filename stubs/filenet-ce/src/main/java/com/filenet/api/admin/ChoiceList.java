// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.constants.TypeID;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.util.Id;
import java.util.Date;

public interface ChoiceList extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default void set_DisplayName(String value) { getProperties().putValue("DisplayName", value); }
	default com.filenet.api.collection.ChoiceList get_ChoiceValues() { return (com.filenet.api.collection.ChoiceList) getProperties().getObjectValue("ChoiceValues"); }
	default void set_ChoiceValues(com.filenet.api.collection.ChoiceList value) { getProperties().putValue("ChoiceValues", value); }
	default TypeID get_DataType() { Integer v = getProperties().getInteger32Value("DataType"); return v == null ? null : TypeID.getInstanceFromInt(v); }
	default void set_DataType(TypeID value) { getProperties().putValue("DataType", value == null ? null : value.getValue()); }
	default Date get_DateLastModified() { return (Date) getProperties().getObjectValue("DateLastModified"); }
	default Boolean get_HasHierarchy() { return (Boolean) getProperties().getObjectValue("HasHierarchy"); }
}
