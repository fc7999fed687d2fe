/*
 * Adds one Link-plus-Unlink entry per grantee to the case type folder permissions gathered in
 * SecurityHandlerContext under the current case type name.
 */
package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * Add document privilege: grants Link and Unlink on the case type folder,
 * inherited by all levels, to the privilege's grantees.
 */
public class AddDocumentPrivilegeHandler extends PrivilegeHandler {	

	public AddDocumentPrivilegeHandler(SecurityHandlerContext handlerCtx_) {
		super(handlerCtx_);
	}
	
	
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx, SecurityLog.ADD_DOCUMENT_PRIVILEGE, caseTypeName);

		// Link and Unlink are separate bits, so OR-ing them gives one mask that carries both
		// rights in a single AccessPermission instead of two entries.
		int accessMask = (AccessRight.LINK_AS_INT | AccessRight.UNLINK_AS_INT);
		String accessMaskString = AccessRight.LINK.toString() + "," +
		AccessRight.UNLINK.toString();

		// Called before the loop so that granteeNames is current; with no grantees, nothing is
		// added or logged beyond the opening detail line.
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
