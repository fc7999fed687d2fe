// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ActiveMarkingList;
import com.filenet.api.collection.SecurityTemplateList;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.util.Id;
import java.util.Date;

public interface SecurityPolicy extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default String get_DescriptiveText() { return (String) getProperties().getObjectValue("DescriptiveText"); }
	default Date get_DateLastModified() { return (Date) getProperties().getObjectValue("DateLastModified"); }
	default String get_LastModifier() { return (String) getProperties().getObjectValue("LastModifier"); }
	default String get_Owner() { return (String) getProperties().getObjectValue("Owner"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
	default ActiveMarkingList get_ActiveMarkings() { return (ActiveMarkingList) getProperties().getObjectValue("ActiveMarkings"); }
	default Boolean get_PreserveDirectPermissions() { return (Boolean) getProperties().getObjectValue("PreserveDirectPermissions"); }
	default SecurityTemplateList get_SecurityTemplates() { return (SecurityTemplateList) getProperties().getObjectValue("SecurityTemplates"); }
}
