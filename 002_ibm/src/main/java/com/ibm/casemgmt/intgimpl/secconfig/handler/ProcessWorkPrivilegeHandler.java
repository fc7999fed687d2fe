package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * The object representing the process work privilege.
 */
public class ProcessWorkPrivilegeHandler extends PrivilegeHandler {

	/**
	 * Constructor. Create a privilege handler of type process work. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public ProcessWorkPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
		
		SecurityLog.detail(logger, handlerCtx,
				"A0686I.CONFIGURING_PROCESS_WORK_PRIVILEGE",
				caseTypeName);
		
		// if the grantee list is not yet evaluated, evaluate them now
		loadGranteeNames();
        
		if (!granteeNamesForPE.isEmpty()) {
			// One work queue entry per short name under role. Role is passed as it stands, null if
			// setRole was never called.
			for (String granteeName : granteeNamesForPE) {
				// grant process permission on role-level work queues.
				handlerCtx.addToRoleWorkQueueProcessSecurityPxList(role, granteeName);
				
				SecurityLog.detail(logger, handlerCtx,
						"A0720I.ADDING_ACCESS_RIGHTS_TO_ROLE_WORK_QUEUE",
						"PROCESS", granteeName, role);
			}
		}
	}
}
