// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.ClassWorkflowSubscriptionSet;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.util.Id;

public interface ClassDefinition extends IndependentlyPersistableObject, RepositoryObject {
	ClassDefinition createSubclass();
	ClassDefinition createSubclass(Id classId);
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_SymbolicName() { return (String) getProperties().getObjectValue("SymbolicName"); }
	default void set_SymbolicName(String value) { getProperties().putValue("SymbolicName", value); }
	default LocalizedStringList get_DisplayNames() { return (LocalizedStringList) getProperties().getObjectValue("DisplayNames"); }
	default void set_DisplayNames(LocalizedStringList value) { getProperties().putValue("DisplayNames", value); }
	default LocalizedStringList get_DescriptiveTexts() { return (LocalizedStringList) getProperties().getObjectValue("DescriptiveTexts"); }
	default void set_DescriptiveTexts(LocalizedStringList value) { getProperties().putValue("DescriptiveTexts", value); }
	default ClassDefinitionSet get_ImmediateSubclassDefinitions() { return (ClassDefinitionSet) getProperties().getObjectValue("ImmediateSubclassDefinitions"); }
	default Boolean get_AllowsInstances() { return (Boolean) getProperties().getObjectValue("AllowsInstances"); }
	default Boolean get_IsHidden() { return (Boolean) getProperties().getObjectValue("IsHidden"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
	default void set_Permissions(AccessPermissionList value) { getProperties().putValue("Permissions", value); }
	default AccessPermissionList get_DefaultInstancePermissions() { return (AccessPermissionList) getProperties().getObjectValue("DefaultInstancePermissions"); }
	default void set_DefaultInstancePermissions(AccessPermissionList value) { getProperties().putValue("DefaultInstancePermissions", value); }
	default PropertyDefinitionList get_PropertyDefinitions() { return (PropertyDefinitionList) getProperties().getObjectValue("PropertyDefinitions"); }
	default ClassDefinition get_SuperclassDefinition() { return (ClassDefinition) getProperties().getObjectValue("SuperclassDefinition"); }
	default ClassWorkflowSubscriptionSet get_WorkflowSubscriptions() { return (ClassWorkflowSubscriptionSet) getProperties().getObjectValue("WorkflowSubscriptions"); }
}
