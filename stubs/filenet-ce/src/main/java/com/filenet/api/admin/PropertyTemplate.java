// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertyPersistence;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.util.Id;

public interface PropertyTemplate extends IndependentlyPersistableObject, RepositoryObject {
	PropertyDefinition createClassProperty();
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_SymbolicName() { return (String) getProperties().getObjectValue("SymbolicName"); }
	default void set_SymbolicName(String value) { getProperties().putValue("SymbolicName", value); }
	default Cardinality get_Cardinality() { Integer v = getProperties().getInteger32Value("Cardinality"); return v == null ? null : Cardinality.getInstanceFromInt(v); }
	default com.filenet.api.admin.ChoiceList get_ChoiceList() { return (com.filenet.api.admin.ChoiceList) getProperties().getObjectValue("ChoiceList"); }
	default TypeID get_DataType() { Integer v = getProperties().getInteger32Value("DataType"); return v == null ? null : TypeID.getInstanceFromInt(v); }
	default LocalizedStringList get_DisplayNames() { return (LocalizedStringList) getProperties().getObjectValue("DisplayNames"); }
	default void set_DisplayNames(LocalizedStringList value) { getProperties().putValue("DisplayNames", value); }
	default LocalizedStringList get_DescriptiveTexts() { return (LocalizedStringList) getProperties().getObjectValue("DescriptiveTexts"); }
	default void set_DescriptiveTexts(LocalizedStringList value) { getProperties().putValue("DescriptiveTexts", value); }
	default void set_IsHidden(Boolean value) { getProperties().putValue("IsHidden", value); }
	default void set_RequiresUniqueElements(Boolean value) { getProperties().putValue("RequiresUniqueElements", value); }
	default void set_Cardinality(Cardinality value) { getProperties().putValue("Cardinality", value == null ? null : value.getValue()); }
	default void set_PersistenceType(PropertyPersistence value) { getProperties().putValue("PersistenceType", value == null ? null : value.getValue()); }
}
