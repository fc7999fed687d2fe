package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the create dynamic task privilege.
 */
public class CreateDynamicTaskPrivilegeHandler extends PrivilegeHandler {
	
	/**
	 * Constructor. Create a privilege handler of type create dynamic task. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public CreateDynamicTaskPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0681I.CONFIGURING_CREATE_DYNAMIC_TASK_PRIVILEGE",
				caseTypeName);

		// The amount of access to be given on the case type dynamic tasks is:
		// READ ->1(0x1), CREATE_INSTANCE ->256(0x100) and READ_ACL ->131072(0x20000).
		int accessMask = 1 | 256 | 131072;
		// The OR above gives 131329 (0x20101). This string only feeds the log message, while the
		// mask is what is granted, so the two must be changed together.
		String accessMaskString = AccessRight.READ.toString() + "," + AccessRight.CREATE_INSTANCE.toString() + ","
				+ AccessRight.READ_ACL.toString();
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
          
		// Empty when no configured group or user resolved; then no permission is added for this
		// case type.
		if (!granteeNames.isEmpty()) {            
			for (String granteeName : granteeNames) {
				// access on the dynamic tasks of the case type, not inherited
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);
				// Depth 0 keeps the entry on the dynamic task object itself, with no inheritance
				// to children.
				ap.set_InheritableDepth(0);
				handlerCtx.addToCaseTypeDynamicTaskPermissionMap(caseTypeName, ap);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0717I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_DYNAMIC_TASKS",
						accessMaskString, granteeName);
			}
		}
	}
}
