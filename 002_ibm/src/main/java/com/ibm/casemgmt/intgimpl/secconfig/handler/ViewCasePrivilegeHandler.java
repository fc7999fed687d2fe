package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the view case privilege.
 */
public class ViewCasePrivilegeHandler extends PrivilegeHandler {

	/**
	 * Constructor. Create a privilege handler of type view case. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public ViewCasePrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0689I.CONFIGURING_VIEW_CASE_PRIVILEGE",
				caseTypeName);

		//The amount of access to be given on the case type folder is:
		//READ ->1(READ is 0x1)
		int accessMask = 1;
		String accessMaskString = AccessRight.READ.toString();

		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
          
		if (!granteeNames.isEmpty()) {
			for (String granteeName : granteeNames) {
				// read access on the case type folder (propagating downwards throughout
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
