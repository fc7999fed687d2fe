package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the update case privilege.
 */
public class UpdateCasePrivilegeHandler extends PrivilegeHandler {
	
	/**
	 * Constructor. Create a privilege handler of type update case. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public UpdateCasePrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0688I.CONFIGURING_UPDATE_CASE_PRIVILEGE",
				caseTypeName);

		//The amount of access to be given on the case type folder is:
		//WRITE ->2(WRITE is 0x2)
		int accessMask = 2;
		// 2 is 0x2, WRITE alone. The log shows this string, not the mask, so the two have to be
		// kept in step.
		String accessMaskString = AccessRight.WRITE.toString();

		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
          
		if (!granteeNames.isEmpty()) {
			for (String granteeName : granteeNames) {
				// write access on the case type folder (propagating downwards throughout
				// the case hierarchy), by setting inheritableDepth to -1
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);
				// Case folders below the case type folder inherit WRITE through depth -1; depth 0
				// would limit it to the case type folder.
				ap.set_InheritableDepth(-1);
				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0714I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER",
						accessMaskString, granteeName);
			}
		}
	}
}
