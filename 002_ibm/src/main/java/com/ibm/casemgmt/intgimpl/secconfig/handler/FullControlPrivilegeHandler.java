package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the full control privilege.
 */
public class FullControlPrivilegeHandler extends PrivilegeHandler {
	
	/**
	 * Constructor. Create a privilege handler of type full control. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public FullControlPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0678I.CONFIGURING_FULL_CONTROL_PRIVILEGE",
				caseTypeName);      

		// Full control access mask (0xF3FF7); the rights it stands for are listed in accessMaskString
		int accessMask = 999415;
		// Only the log shows this list; the granted rights come from the number above, so adding
		// or removing a right means editing both.
		String accessMaskString = AccessRight.READ.toString() + "," + AccessRight.WRITE.toString() + "," + 
				AccessRight.RESERVED12.toString() + "," + AccessRight.RESERVED13.toString() + "," +
				AccessRight.LINK.toString() + "," + AccessRight.UNLINK.toString() + "," +
				AccessRight.CREATE_INSTANCE.toString() + "," + AccessRight.CREATE_CHILD.toString() + "," +
				AccessRight.DELETE.toString() + "," + AccessRight.READ_ACL.toString() + "," +
				AccessRight.WRITE_ACL.toString() + "," + AccessRight.WRITE_OWNER.toString() + "," +
				AccessRight.MINOR_VERSION.toString() + "," + AccessRight.MAJOR_VERSION.toString() + "," +
				AccessRight.VIEW_CONTENT.toString() + "," + AccessRight.CHANGE_STATE.toString() + "," +
				AccessRight.PUBLISH.toString();
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
          
		if (!granteeNames.isEmpty()) {            
			// A grantee that resolves twice has all five entries added twice; nothing here removes
			// duplicates.
			for (String granteeName : granteeNames) {
				// access on the deployed solution folder, propagating downwards
				AccessPermission ap = Factory.AccessPermission.createInstance();
				ap.set_AccessType(AccessType.ALLOW);
				ap.set_AccessMask(accessMask);
				ap.set_GranteeName(granteeName);
				// Only the solution folder entry propagates; the class definition entry below uses
				// depth 0, hence a second instance.
				ap.set_InheritableDepth(-1);
				handlerCtx.addToSolutionFolderPermissionList(ap);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0713I.ADDING_ACCESS_RIGHTS_TO_DEPLOYED_SOLUTION_FOLDER",
						accessMaskString, granteeName);

				// full control on class definition for case type
				AccessPermission ap2 = Factory.AccessPermission.createInstance();
				ap2.set_AccessType(AccessType.ALLOW);
				ap2.set_AccessMask(accessMask);
				ap2.set_GranteeName(granteeName);
				ap2.set_InheritableDepth(0);
				handlerCtx.addToCaseTypeClassDefinitionPermissionMap(caseTypeName, ap2);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0715I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_CLASS_DEFINITION",
						accessMaskString, granteeName);

				// full control on discretionary tasks for case type
				// share the same full control access rights as class definitions for case type
				handlerCtx.addToCaseTypeDiscretionaryTasksPermissionMap(caseTypeName, ap2);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0716I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_DISCRETIONARY_TASKS",
						accessMaskString, granteeName);

				//full control on dynamic tasks for case type
				// share the same full control access rights as class definitions for case type
				handlerCtx.addToCaseTypeDynamicTaskPermissionMap(caseTypeName, ap2);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0717I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_DYNAMIC_TASKS",
						accessMaskString, granteeName);

				//full control on tasks for case type
				//share the same full control access rights as class definitions for case type
				handlerCtx.addToCaseTypeTasksPermissionMap(caseTypeName, ap2);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0718I.ADDING_ACCESS_RIGHTS_TO_CASETYPE_TASKS",
						accessMaskString, granteeName);
			}
		}
	}
}
