// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.core.EngineObject;

public interface AccessPermission extends EngineObject {
	default Integer get_AccessMask() { return (Integer) getProperties().getObjectValue("AccessMask"); }
	default void set_AccessMask(Integer value) { getProperties().putValue("AccessMask", value); }
	default AccessType get_AccessType() { Integer v = getProperties().getInteger32Value("AccessType"); return v == null ? null : AccessType.getInstanceFromInt(v); }
	default void set_AccessType(AccessType value) { getProperties().putValue("AccessType", value == null ? null : value.getValue()); }
	default String get_GranteeName() { return (String) getProperties().getObjectValue("GranteeName"); }
	default void set_GranteeName(String value) { getProperties().putValue("GranteeName", value); }
	default SecurityPrincipalType get_GranteeType() { Integer v = getProperties().getInteger32Value("GranteeType"); return v == null ? null : SecurityPrincipalType.getInstanceFromInt(v); }
	default Integer get_InheritableDepth() { return (Integer) getProperties().getObjectValue("InheritableDepth"); }
	default void set_InheritableDepth(Integer value) { getProperties().putValue("InheritableDepth", value); }
	default PermissionSource get_PermissionSource() { Integer v = getProperties().getInteger32Value("PermissionSource"); return v == null ? null : PermissionSource.getInstanceFromInt(v); }
}
