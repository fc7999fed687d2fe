// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.EngineObject;
import com.filenet.api.util.Id;

public interface PropertyDescription extends EngineObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_SymbolicName() { return (String) getProperties().getObjectValue("SymbolicName"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default String get_DescriptiveText() { return (String) getProperties().getObjectValue("DescriptiveText"); }
	default Cardinality get_Cardinality() { Integer v = getProperties().getInteger32Value("Cardinality"); return v == null ? null : Cardinality.getInstanceFromInt(v); }
	default TypeID get_DataType() { Integer v = getProperties().getInteger32Value("DataType"); return v == null ? null : TypeID.getInstanceFromInt(v); }
	default com.filenet.api.admin.ChoiceList get_ChoiceList() { return (com.filenet.api.admin.ChoiceList) getProperties().getObjectValue("ChoiceList"); }
	default Boolean get_IsHidden() { return (Boolean) getProperties().getObjectValue("IsHidden"); }
	default Boolean get_IsOrderable() { return (Boolean) getProperties().getObjectValue("IsOrderable"); }
	default Boolean get_IsReadOnly() { return (Boolean) getProperties().getObjectValue("IsReadOnly"); }
	default Boolean get_IsSearchable() { return (Boolean) getProperties().getObjectValue("IsSearchable"); }
	default Boolean get_IsSelectable() { return (Boolean) getProperties().getObjectValue("IsSelectable"); }
	default Boolean get_IsSystemGenerated() { return (Boolean) getProperties().getObjectValue("IsSystemGenerated"); }
	default Boolean get_IsSystemOwned() { return (Boolean) getProperties().getObjectValue("IsSystemOwned"); }
	default Boolean get_IsValueRequired() { return (Boolean) getProperties().getObjectValue("IsValueRequired"); }
	default Boolean get_RequiresUniqueElements() { return (Boolean) getProperties().getObjectValue("RequiresUniqueElements"); }
	default PropertySettability get_Settability() { Integer v = getProperties().getInteger32Value("Settability"); return v == null ? null : PropertySettability.getInstanceFromInt(v); }
}
