// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.meta;

import com.filenet.api.collection.AccessPermissionDescriptionList;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ClassDescriptionSet;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.util.Id;

public interface ClassDescription extends IndependentObject {
	Boolean describedIsOfClass(String className);
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_SymbolicName() { return (String) getProperties().getObjectValue("SymbolicName"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default String get_DescriptiveText() { return (String) getProperties().getObjectValue("DescriptiveText"); }
	default Boolean get_IsHidden() { return (Boolean) getProperties().getObjectValue("IsHidden"); }
	default Integer get_NamePropertyIndex() { return (Integer) getProperties().getObjectValue("NamePropertyIndex"); }
	default Integer get_SuperclassPropertyCount() { return (Integer) getProperties().getObjectValue("SuperclassPropertyCount"); }
	default AccessPermissionList get_DefaultInstancePermissions() { return (AccessPermissionList) getProperties().getObjectValue("DefaultInstancePermissions"); }
	default AccessPermissionDescriptionList get_PermissionDescriptions() { return (AccessPermissionDescriptionList) getProperties().getObjectValue("PermissionDescriptions"); }
	default PropertyDescriptionList get_PropertyDescriptions() { return (PropertyDescriptionList) getProperties().getObjectValue("PropertyDescriptions"); }
	default ClassDescription get_SuperclassDescription() { return (ClassDescription) getProperties().getObjectValue("SuperclassDescription"); }
	default ClassDescriptionSet get_ImmediateSubclassDescriptions() { return (ClassDescriptionSet) getProperties().getObjectValue("ImmediateSubclassDescriptions"); }
}
