// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.apiimpl.core;

/** A member of a role (user or group), kept in the RoleMembers list of the role. */
public class CmRoleMemberImpl extends EngineObjectImpl {
	CmRoleMemberImpl() {
		super("CmRoleMember");
	}
}
