package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the PE operation user privilege.
 */
public class PEOperationUserPrivilegeHandler extends PrivilegeHandler {
	
	/**
	 * Constructor. Create a privilege handler of type pe operation user. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public PEOperationUserPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		// Unlike the other handlers, this message carries no case type name.
		SecurityLog.detail(logger,handlerCtx,
				"A0685I.CONFIGURING_PE_OPERATION_USER_PRIVILEGE");

		// The amount of access to be given to the given case type's 
		//	class definition is:
		// READ ->1(0x1), CREATE_INSTANCE ->256(0x100), READ_ACL ->131072(0x20000).
		int accessMask1 = 1 | 256 | 131072;
		// accessMask1 is 131329 (0x20101), the same rights the create dynamic task handler grants,
		// applied here to the class definition.
		String accessMask1String = AccessRight.READ.toString() + "," +
				AccessRight.CREATE_INSTANCE.toString() + ","+
				AccessRight.READ_ACL.toString();

		// The amount of access to be given to the given case type 
		//	folder object itself is:
		// WRITE -> 2(WRITE is 0x2) 
		int accessMask2 = 2;
		String accessMask2String = AccessRight.WRITE.toString();
		
		// The amount of access to be given to the given case type 
		//	folder object, propagating downwards, is:
		//READ ->1, WRITE->2, LINK->16, UNLINK->32, CREATE_CHILD->512, DELETE->65536, READ_ACL->131072, 
		//	WRITE_ACL->262144, WRITE_OWNER->524288, CHANGE_STATE->1024 
		int accessMask3 = 1 | 2 | 16 | 32 | 512 | 65536 | 131072 | 262144 | 524288 | 1024;
		// accessMask3 is 984627 (0xF0633). It includes WRITE, so the case type folder gets WRITE
		// both from ap2 at depth 0 and from ap3 at depth -1.
		String accessMask3String = AccessRight.READ.toString() + "," + AccessRight.WRITE.toString() +
				"," + AccessRight.LINK.toString() + "," + AccessRight.UNLINK.toString() + 
				"," + AccessRight.CREATE_CHILD.toString() + "," + AccessRight.DELETE.toString() +
				"," + AccessRight.READ_ACL.toString() + "," + AccessRight.WRITE_ACL.toString() +
				"," + AccessRight.WRITE_OWNER.toString() + "," + AccessRight.CHANGE_STATE.toString();

		// The amount of access to be given for the solution folder
		//	object is:
		// READ -> 1
		int accessMask4 = 1;
		String accessMask4String = AccessRight.READ.toString();
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
		
		if (!granteeNames.isEmpty()) {
			// Each grantee gets four entries: one on the class definition, two on the same case
			// type folder map differing in mask and depth, added in that order, and one on the
			// solution folder.
			for (String granteeName : granteeNames) {
				// setup permissions for the case type class definition
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask1);
				ap.set_GranteeName(granteeName);
				ap.set_InheritableDepth(0);
				handlerCtx.addToCaseTypeClassDefinitionPermissionMap(caseTypeName, ap);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0715I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_CLASS_DEFINITION",
						accessMask1String, granteeName);
				
				// write access on the case type folder itself, not inherited
				AccessPermission ap2 = Factory.AccessPermission.createInstance();
				ap2.set_AccessType(AccessType.ALLOW);
				ap2.set_AccessMask(accessMask2);
				ap2.set_GranteeName(granteeName);
				ap2.set_InheritableDepth(0);
				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap2);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0714I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER",
						accessMask2String, granteeName);

				// access on the case type folder (propagating downwards throughout
				//	the case hierarchy)
				AccessPermission ap3 = Factory.AccessPermission.createInstance();
				ap3.set_AccessType(AccessType.ALLOW);
				ap3.set_AccessMask(accessMask3);
				ap3.set_GranteeName(granteeName);
				ap3.set_InheritableDepth(-1);
				handlerCtx.addToCaseTypeFolderPermissionMap(caseTypeName, ap3);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0714I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_FOLDER",
						accessMask3String, granteeName);

				// read access on the solution folder
				AccessPermission ap4 = Factory.AccessPermission.createInstance();
				ap4.set_AccessType(AccessType.ALLOW);
				ap4.set_AccessMask(accessMask4);
				ap4.set_GranteeName(granteeName);
				ap4.set_InheritableDepth(0);
				// This handler gives the solution folder READ at depth 0, so nothing beneath the
				// solution folder inherits from this entry.
				handlerCtx.addToSolutionFolderPermissionList(ap4);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0713I.ADDING_ACCESS_RIGHTS_TO_DEPLOYED_SOLUTION_FOLDER",
						accessMask4String, granteeName);
			}
		}
	}
}
