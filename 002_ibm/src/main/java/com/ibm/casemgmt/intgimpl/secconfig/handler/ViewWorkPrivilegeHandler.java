package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the view work privilege.
 */
public class ViewWorkPrivilegeHandler extends PrivilegeHandler {

	/**
	 * Constructor. Create a privilege handler of type view work. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public ViewWorkPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0690I.CONFIGURING_VIEW_WORK_PRIVILEGE",
				caseTypeName);
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
        
		if (!granteeNamesForPE.isEmpty()) {
			for (String granteeName : granteeNamesForPE) {
				// grant query permission on role-level work queues.
				handlerCtx.addToRoleWorkQueueQuerySecurityPxList(role, granteeName);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0720I.ADDING_ACCESS_RIGHTS_TO_ROLE_WORK_QUEUE",
						"QUERY", granteeName, role);
			}
		}
	}
}
