// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.core.EngineObject;
import com.filenet.api.util.Id;

public interface SecurityTemplate extends EngineObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default Id get_ApplyStateID() { return (Id) getProperties().getObjectValue("ApplyStateID"); }
	default Boolean get_IsEnabled() { return (Boolean) getProperties().getObjectValue("IsEnabled"); }
	default AccessPermissionList get_TemplatePermissions() { return (AccessPermissionList) getProperties().getObjectValue("TemplatePermissions"); }
}
