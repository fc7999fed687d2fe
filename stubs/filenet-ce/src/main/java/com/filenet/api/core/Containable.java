// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ActiveMarkingList;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.util.Id;
import java.util.Date;

public interface Containable extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_Creator() { return (String) getProperties().getObjectValue("Creator"); }
	default Date get_DateCreated() { return (Date) getProperties().getObjectValue("DateCreated"); }
	default Date get_DateLastModified() { return (Date) getProperties().getObjectValue("DateLastModified"); }
	default String get_LastModifier() { return (String) getProperties().getObjectValue("LastModifier"); }
	default String get_Owner() { return (String) getProperties().getObjectValue("Owner"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
	default void set_Permissions(AccessPermissionList value) { getProperties().putValue("Permissions", value); }
	default ActiveMarkingList get_ActiveMarkings() { return (ActiveMarkingList) getProperties().getObjectValue("ActiveMarkings"); }
	default ReferentialContainmentRelationshipSet get_Containers() { return (ReferentialContainmentRelationshipSet) getProperties().getObjectValue("Containers"); }
	default SecurityPolicy get_SecurityPolicy() { return (SecurityPolicy) getProperties().getObjectValue("SecurityPolicy"); }
	default void set_SecurityPolicy(SecurityPolicy value) { getProperties().putValue("SecurityPolicy", value); }
}
