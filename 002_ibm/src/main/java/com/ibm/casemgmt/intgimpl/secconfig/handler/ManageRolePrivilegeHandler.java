package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the manage role privilege.
 */
public class ManageRolePrivilegeHandler extends PrivilegeHandler {

	/**
	 * Constructor. Create a privilege handler of type manage role. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public ManageRolePrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0684I.CONFIGURING_MANAGE_ROLE_PRIVILEGE",
				caseTypeName);
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
          
		// Uses short names, not distinguished names. Empty when no group or user resolved, and
		// then the application space gets no entry.
		if (!granteeNamesForPE.isEmpty()) {
			for (String granteeName : granteeNamesForPE) {
				// write permission on the application space
				handlerCtx.addToApplicationSpaceWriteSecurityPxList(granteeName);
				
				// WRITE appears as text for the log only; no access mask is built here.
				SecurityLog.detail(logger, handlerCtx,
						"A0719I.ADDING_ACCESS_RIGHTS_TO_APPLICATION_SPACE",
						AccessRight.WRITE.toString(), granteeName);
			}
		}
	}
}
