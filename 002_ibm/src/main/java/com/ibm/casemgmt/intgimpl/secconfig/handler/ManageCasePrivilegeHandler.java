package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the manage case privilege.
 */
public class ManageCasePrivilegeHandler extends PrivilegeHandler {
	
	/**
	 * Constructor. Create a privilege handler of type manage case. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public ManageCasePrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0683I.CONFIGURING_MANAGE_CASE_PRIVILEGE",
				caseTypeName);
		
		//The amount of access to be given on the case type folder is:
		//READ ->1(READ is 0x1), WRITE->2(WRITE is 0x2), LINK->16(LINK is 0x10), UNLINK->32(UNLINK is 0x20), CREATE_CHILD->512(CREATE_CHILD is 0x200),
		//DELETE->65536(DELETE is 0x10000), READ_ACL->131072(READ_ACL is 0x20000), WRITE_ACL->262144(WRITE_ACL is 0x40000), WRITE_OWNER->524288(WRITE_OWNER is 0x80000), CHANGE_STATE->1024(CHANGE_STATE is 0x400)
		int accessMask = 1 | 2 | 16 | 32 | 512 | 65536 | 131072 | 262144 | 524288 | 1024;
		// The OR above gives 984627 (0xF0633). This string is only logged, so it must list the
		// same ten rights as the mask. The same ten rights also form accessMask3 in
		// PEOperationUserPrivilegeHandler.
		String accessMaskString = AccessRight.READ.toString() + "," + AccessRight.WRITE.toString() +
				"," + AccessRight.LINK.toString() + "," + AccessRight.UNLINK.toString() + 
				"," + AccessRight.CREATE_CHILD.toString() + "," + AccessRight.DELETE.toString() +
				"," + AccessRight.READ_ACL.toString() + "," + AccessRight.WRITE_ACL.toString() +
				"," + AccessRight.WRITE_OWNER.toString() + "," + AccessRight.CHANGE_STATE.toString();
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
          
		if (!granteeNames.isEmpty()) {
			// Entries are keyed by caseTypeName, so setCaseTypeName has to be called before
			// configure.
			for (String granteeName : granteeNames) {
				// access on the case type folder (propagating downwards throughout
				// the case hierarchy), by setting inheritableDepth to -1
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
	}
}
