package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the create subfolder privilege.
 */
public class CreateSubfolderPrivilegeHandler extends PrivilegeHandler {
	
	/**
	 * Constructor. Create a privilege handler of type create subfolder. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public CreateSubfolderPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0682I.CONFIGURING_CREATE_SUBFOLDER_PRIVILEGE",
				caseTypeName);

		// 512 is 0x200, CREATE_CHILD alone. The log shows accessMaskString, not this number, so
		// keep the two in step.
		int accessMask = 512;
		String accessMaskString = AccessRight.CREATE_CHILD.toString();
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
          
		if (!granteeNames.isEmpty()) {     
			for (String granteeName : granteeNames) {
				// Access on the case type folder, propagating downwards
				// (InheritableDepth set to -1)
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);
				// With -1 the entry is inherited at every level below the case type folder, not
				// just by direct children.
				ap.set_InheritableDepth(-1);
				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0714I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER",
						accessMaskString, granteeName);
			}
		}
	}
}
