/*
 * Stores per-grantee permissions in the context's discretionary task map under the case type name;
 * the whole grant is gated on a flag read from SecurityHandlerContext.
 */
package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityLog;

/**
 * Create discretionary task privilege: when applied to all discretionary
 * tasks, grants Read, CreateInstance and ReadAcl on the case type's
 * discretionary tasks to the privilege's grantees.
 */
public class CreateDiscretionaryTaskPrivilegeHandler extends PrivilegeHandler {

	public CreateDiscretionaryTaskPrivilegeHandler(SecurityHandlerContext handlerCtx_) {
		super(handlerCtx_);
	}

	@Override
	public void configure() {
		SecurityLog.detail(logger, handlerCtx, SecurityLog.CONFIGURING_CREATE_DISCRETIONARY_TASK_PRIVILEGE, caseTypeName);

		// When the flag is false, only the opening detail line is written: grantee names are not
		// loaded and nothing is added to the map.
		if (handlerCtx.isApplyAllDiscretionaryTasks()) {
			
			// The mask is computed once per call and reused for every grantee.
			int accessMask = (AccessRight.READ_AS_INT
					| AccessRight.CREATE_INSTANCE_AS_INT
					| AccessRight.READ_ACL_AS_INT);
			String accessMaskString = AccessRight.READ.toString() + ","
					+ AccessRight.CREATE_INSTANCE.toString() + ","
					+ AccessRight.READ_ACL.toString();

			loadGranteeNames();

			if (!granteeNames.isEmpty()) {
				for (String granteeName : granteeNames) {
					AccessPermission ap = Factory.AccessPermission
							.createInstance();
					ap.set_AccessType(AccessType.ALLOW);
					ap.set_AccessMask(accessMask);
					ap.set_GranteeName(granteeName);
					// Depth 0 keeps the rights on the target itself without inheritance, matching
					// the class definition grant in the create case handler.
					ap.set_InheritableDepth(0);
					handlerCtx.addToCaseTypeDiscretionaryTasksPermissionMap(
							caseTypeName, ap);
					SecurityLog.detail(logger, handlerCtx,
							SecurityLog.ADDING_ACCESS_RIGHTS_TO_CASETYPE_DISCRETIONARY_TASKS,
							accessMaskString, granteeName);
				}
			}
		}
		
	}

}
