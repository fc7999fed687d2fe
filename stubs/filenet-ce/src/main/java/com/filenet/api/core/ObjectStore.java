// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.admin.AddOn;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.AddOnInstallationRecordList;
import com.filenet.api.collection.ChoiceListSet;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.ClassDescriptionSet;
import com.filenet.api.collection.PropertyTemplateSet;
import com.filenet.api.collection.SecurityPolicySet;
import com.filenet.api.constants.AuditLevel;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

public interface ObjectStore extends IndependentlyPersistableObject {
	IndependentObject fetchObject(String classIdent, String objectIdent, PropertyFilter filter);
	IndependentObject fetchObject(String classIdent, Id objectId, PropertyFilter filter);
	IndependentObject getObject(String classIdent, Id objectId);
	void installAddOn(AddOn addOn);
	Boolean isAddOnInstalled(Id addOnId);
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default String get_SymbolicName() { return (String) getProperties().getObjectValue("SymbolicName"); }
	default Id get_ObjectStoreId() { return (Id) getProperties().getObjectValue("ObjectStoreId"); }
	default Domain get_Domain() { return (Domain) getProperties().getObjectValue("Domain"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
	default AddOnInstallationRecordList get_AddOnInstallationRecords() { return (AddOnInstallationRecordList) getProperties().getObjectValue("AddOnInstallationRecords"); }
	default AuditLevel get_AuditLevel() { Integer v = getProperties().getInteger32Value("AuditLevel"); return v == null ? null : AuditLevel.getInstanceFromInt(v); }
	default ChoiceListSet get_ChoiceLists() { return (ChoiceListSet) getProperties().getObjectValue("ChoiceLists"); }
	default ClassDescriptionSet get_ClassDescriptions() { return (ClassDescriptionSet) getProperties().getObjectValue("ClassDescriptions"); }
	default DatabaseConnection get_DatabaseConnection() { return (DatabaseConnection) getProperties().getObjectValue("DatabaseConnection"); }
	default PropertyTemplateSet get_PropertyTemplates() { return (PropertyTemplateSet) getProperties().getObjectValue("PropertyTemplates"); }
	default ClassDefinitionSet get_RootClassDefinitions() { return (ClassDefinitionSet) getProperties().getObjectValue("RootClassDefinitions"); }
	default Folder get_RootFolder() { return (Folder) getProperties().getObjectValue("RootFolder"); }
	default SecurityPolicySet get_SecurityPolicies() { return (SecurityPolicySet) getProperties().getObjectValue("SecurityPolicies"); }
	default Boolean get_UseSequentialIds() { return (Boolean) getProperties().getObjectValue("UseSequentialIds"); }
}
