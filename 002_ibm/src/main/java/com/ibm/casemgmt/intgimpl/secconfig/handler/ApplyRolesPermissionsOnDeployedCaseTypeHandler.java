/*
 * Grants each grantee Read on the case type folder, recorded in the context's case type folder map
 * under the current case type name.
 */
package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

public class ApplyRolesPermissionsOnDeployedCaseTypeHandler
		extends PrivilegeHandler {

	public ApplyRolesPermissionsOnDeployedCaseTypeHandler(
			SecurityHandlerContext handlerCtx_) {
		super(handlerCtx_);
	}

	@Override
	public void configure() {

		// The opening line passes caseTypeName, so a null case type name suppresses this log line
		// but not the grants that follow.
		SecurityLog.detail(logger, handlerCtx,
				SecurityLog.CONFIGURING_ROLES_PRIVILEGE_ON_CASE_TYPE_FOLDER, caseTypeName);

		int accessMask = AccessRight.READ_AS_INT;
		String accessMaskString = AccessRight.READ.toString();

		loadGranteeNames();

		if (!granteeNames.isEmpty()) {
			for (String granteeName : granteeNames) {

				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);
				// Depth 0 confines Read to the folder itself; unlike the handlers that pass -1,
				// nothing beneath the folder inherits it.
				ap.set_InheritableDepth(0);

				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap);
				SecurityLog.detail(logger, handlerCtx,
						SecurityLog.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER,
						accessMaskString, granteeName);
			}
		}
		
		

	}

}
