/*
 * Grants each grantee Read on the deployed solution folder by appending to the context's single
 * solution folder list, which, unlike the case type maps, is not keyed by case type name.
 */
package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

public class ApplyRolesPermissionsOnDeployedSolutionHandler extends
		PrivilegeHandler {

	public ApplyRolesPermissionsOnDeployedSolutionHandler(SecurityHandlerContext handlerCtx_) {
		super(handlerCtx_);
	}

	@Override
	public void configure() {

		// Uses the no-value overload, so this line is always logged.
		SecurityLog.detail(logger, handlerCtx, SecurityLog.CONFIGURING_ROLES_PRIVILEGE_ON_DEPLOYED_SOLUTION_FOLDER);

		int accessMask = AccessRight.READ_AS_INT;
		String accessMaskString = AccessRight.READ.toString();

		loadGranteeNames();

		if (!granteeNames.isEmpty()) {
			for (String granteeName : granteeNames) {

				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);
				// At depth 0 the Read right stays on the solution folder and is not inherited by
				// its contents.
				ap.set_InheritableDepth(0);

				handlerCtx.addToSolutionFolderPermissionList(ap);
				SecurityLog.detail(logger, handlerCtx, SecurityLog.ADDING_ACCESS_RIGHTS_TO_DEPLOYED_SOLUTION_FOLDER, accessMaskString, granteeName);
			}
		}
			
	}

	
}
