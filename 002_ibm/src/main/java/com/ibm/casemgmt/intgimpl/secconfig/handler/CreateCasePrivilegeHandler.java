/*
 * Builds three permissions for each grantee: one on the case type class definition and two on the
 * case type folder, all keyed in the context by the current case type name. The folder gets a
 * Write right that stays on the folder itself, plus a second entry whose Read, Create Child, Link
 * and ReadAcl rights flow to every level below. Masks and log strings are computed once before the
 * loop and shared by every grantee.
 */
package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * Create case privilege: grants the privilege's grantees the rights needed to
 * create cases of the case type on its class definition and folder.
 */
public class CreateCasePrivilegeHandler extends PrivilegeHandler {
	
	public CreateCasePrivilegeHandler(SecurityHandlerContext handlerCtx_) {
		super(handlerCtx_);
	}
	
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx, SecurityLog.CONFIGURING_CREATE_CASE_PRIVILEGE, caseTypeName);

		// Class definition mask, applied at depth 0 in the loop so it stays on the class
		// definition itself.
		int accessMask1 = (AccessRight.READ_AS_INT
				| AccessRight.CREATE_INSTANCE_AS_INT
				| AccessRight.READ_ACL_AS_INT);
		String accessMaskString1 = AccessRight.READ.toString() + ","
				+ AccessRight.CREATE_INSTANCE.toString() + ","
				+ AccessRight.READ_ACL.toString();
		
		// Case type folder: Write
		int accessMask2 = (AccessRight.WRITE_AS_INT);
		String accessMaskString2 = AccessRight.WRITE.toString();

		// Case type folder, inherited by all levels:
		// Read, Create Child, Link, ReadAcl
		int accessMask3 = (AccessRight.READ_AS_INT
				| AccessRight.CREATE_CHILD_AS_INT | AccessRight.LINK_AS_INT
				| AccessRight.READ_ACL_AS_INT);
		String accessMaskString3 = AccessRight.READ.toString() + ","
				+ AccessRight.CREATE_CHILD.toString() + ","
				+ AccessRight.LINK.toString() + ","
				+ AccessRight.READ_ACL.toString();

		// granteeNames must be loaded before the loop; with an empty list, none of the three
		// permissions is added.
		loadGranteeNames();

		if (!granteeNames.isEmpty()) {
			for (String granteeName : granteeNames) {
				// ClassDefinition.Permission:
				// Read, CreateInstance, ReadAcl
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask1);
				ap.set_GranteeName(granteeName);
				ap.set_InheritableDepth(0);
				handlerCtx.addToCaseTypeClassDefinitionPermissionMap(
						caseTypeName, ap);
				SecurityLog.detail(logger, handlerCtx,
						SecurityLog.ADDING_ACCESS_RIGHTS_TO_CASETYPE_CLASS_DEFINITION,
						accessMaskString1, granteeName);

				// Folder.Permission
				// Write
				AccessPermission ap2 = Factory.AccessPermission.createInstance();
				ap2.set_AccessType(AccessType.ALLOW);
				ap2.set_AccessMask(accessMask2);
				ap2.set_GranteeName(granteeName);
				// Write sits in its own entry because one AccessPermission carries one depth. At 0
				// it stays on the folder, whereas ap3's rights use -1 and reach all levels below.
				ap2.set_InheritableDepth(0);
				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap2);
				SecurityLog.detail(logger, handlerCtx,
						SecurityLog.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER,
						accessMaskString2, granteeName);

				// Folder.Permission
				// Read, Create Child, Link, ReadAcl
				AccessPermission ap3 = Factory.AccessPermission.createInstance();
				ap3.set_AccessType(AccessType.ALLOW);
				ap3.set_AccessMask(accessMask3);
				ap3.set_GranteeName(granteeName);
				// Integer.valueOf(-1) is the same value the other handlers pass as a literal -1,
				// which autoboxes identically.
				ap3.set_InheritableDepth(Integer.valueOf(-1));
				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap3);
				SecurityLog.detail(logger, handlerCtx,
						SecurityLog.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER,
						accessMaskString3, granteeName);
			}
		}
	}

}
