// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.EngineObject;

public interface PropertyDefinition extends EngineObject {
	default String get_SymbolicName() { return (String) getProperties().getObjectValue("SymbolicName"); }
	default Cardinality get_Cardinality() { Integer v = getProperties().getInteger32Value("Cardinality"); return v == null ? null : Cardinality.getInstanceFromInt(v); }
	default TypeID get_DataType() { Integer v = getProperties().getInteger32Value("DataType"); return v == null ? null : TypeID.getInstanceFromInt(v); }
	default PropertyTemplate get_PropertyTemplate() { return (PropertyTemplate) getProperties().getObjectValue("PropertyTemplate"); }
	default void set_AuditAs(PropertyTemplate value) { getProperties().putValue("AuditAs", value); }
	default void set_IsHidden(Boolean value) { getProperties().putValue("IsHidden", value); }
	default void set_Settability(PropertySettability value) { getProperties().putValue("Settability", value == null ? null : value.getValue()); }
	default void set_IsValueRequired(Boolean value) { getProperties().putValue("IsValueRequired", value); }
}
