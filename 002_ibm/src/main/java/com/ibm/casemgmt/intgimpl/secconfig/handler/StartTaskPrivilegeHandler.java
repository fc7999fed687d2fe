package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the start task privilege.
 */
public class StartTaskPrivilegeHandler extends PrivilegeHandler {

	/**
	 * Constructor. Create a privilege handler of type start task. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public StartTaskPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0687I.CONFIGURING_START_TASK_PRIVILEGE",
				caseTypeName);

		// Grants CHANGE_STATE on the case type folder (propagating downwards)
		// and "CREATE" on the roster.
		int accessMask = 1024;
		// 1024 is 0x400, CHANGE_STATE alone. The log shows this string, not the mask, so the two
		// must match.
		String accessMaskString = AccessRight.CHANGE_STATE.toString();
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
        
		if (!granteeNames.isEmpty()) {
			for (String granteeName : granteeNames) {
				// access on the deployed solution case type folder (propagating downwards
				// through the case hierarchy). 
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);
				ap.set_InheritableDepth(-1);
				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0714I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER",
						accessMaskString, granteeName);
			}
		}
		
		// The roster list takes short names, while the folder map above took distinguished names.
		// Both loops cover the same grantees in the same order. CREATE is a log literal.
		if (!granteeNamesForPE.isEmpty()) {
			for (String granteeName : granteeNamesForPE) {
				// access on the roster
				handlerCtx.addToRosterCreateSecurityPxList(granteeName);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0721I.ADDING_ACCESS_RIGHTS_TO_ROSTER",
						"CREATE", granteeName);
			}
		}
	}
}
