// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.apiimpl.core;

import com.filenet.api.admin.ClassDefinition;

/** The rights a role gives on a class, kept in the RoleAccessDefinitions list of the role class. */
public class CmRoleAccessDefinitionImpl extends EngineObjectImpl {
	CmRoleAccessDefinitionImpl() {
		super("CmRoleAccessDefinition");
	}

	public Integer get_AccessMask() {
		return (Integer) properties.getObjectValue("AccessMask");
	}

	public ClassDefinition get_ControlledClass() {
		return (ClassDefinition) properties.getObjectValue("ControlledClass");
	}
}
