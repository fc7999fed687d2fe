/*
 * Records each name from granteeNamesForPE in both the roster create list and the roster read list
 * of the context, building no AccessPermission objects.
 */
package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

public class ApplyRolesPermissionsOnRosterHandler extends PrivilegeHandler {

	public ApplyRolesPermissionsOnRosterHandler(SecurityHandlerContext handlerCtx_) {
		super(handlerCtx_);
	}

	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx, SecurityLog.CONFIGURING_ROLES_PRIVILEGE_ON_ROSTER);

		loadGranteeNames();
		
		// For PE 
		if (!granteeNamesForPE.isEmpty()) {
			// Iterates granteeNamesForPE, not granteeNames, after loadGranteeNames(); the rights
			// argument is a fixed string, so only a null grantee name suppresses the log line.
			for (String granteeName : granteeNamesForPE) {
				handlerCtx.addToRosterCreateSecurityPxList(granteeName);
				handlerCtx.addToRosterReadSecurityPxList(granteeName);
				
				SecurityLog.detail(logger, handlerCtx, SecurityLog.ADDING_ACCESS_RIGHTS_TO_ROSTER, "READ,CREATE", granteeName);
			}
		}
	
	}

}
