/*
 * Contributes one Link permission per grantee to the case type folder permissions collected in
 * SecurityHandlerContext, keyed by the current case type name; the context only collects them, and
 * nothing here applies them to a folder.
 */
package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
* Add comment privilege: grants Link on the case type folder, inherited by
* all levels, to the privilege's grantees.
*/
public class AddCommentPrivilegeHandler extends PrivilegeHandler {

	public AddCommentPrivilegeHandler(SecurityHandlerContext handlerCtx_) {
		super(handlerCtx_);
	}

	@Override
	public void configure() {

		SecurityLog.detail(logger, handlerCtx, SecurityLog.ADD_COMMENT_PRIVILEGE, caseTypeName);

		// The int mask goes into the permission; the string is used only in the log line.
		int accessMask = AccessRight.LINK_AS_INT;
		String accessMaskString = AccessRight.LINK.toString();

		// Must run before granteeNames is read: the loop uses whatever list it leaves, and an
		// empty list adds nothing.
		loadGranteeNames();

		if (!granteeNames.isEmpty()) {
			for (String granteeName : granteeNames) {

				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);

				// -1: inherited by all levels
				ap.set_InheritableDepth(-1);

				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap);

				SecurityLog.detail(logger, handlerCtx, SecurityLog.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER, accessMaskString, granteeName);
			}
		}

	}

}
