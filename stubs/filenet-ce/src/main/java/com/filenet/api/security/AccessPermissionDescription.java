// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.constants.AccessType;
import com.filenet.api.core.EngineObject;

public interface AccessPermissionDescription extends EngineObject {
	default Integer get_AccessMask() { return (Integer) getProperties().getObjectValue("AccessMask"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default AccessType get_PermissionType() { Integer v = getProperties().getInteger32Value("PermissionType"); return v == null ? null : AccessType.getInstanceFromInt(v); }
}
