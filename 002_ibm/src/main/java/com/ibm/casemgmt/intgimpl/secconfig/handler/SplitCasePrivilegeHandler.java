package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;

/**
 * The object representing the split case privilege.
 * Configuring it does nothing.
 */
public class SplitCasePrivilegeHandler extends PrivilegeHandler {
	
	/**
	 * Constructor. Create a privilege handler of type split case. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public SplitCasePrivilegeHandler(SecurityHandlerContext handlerCtx) {
		// Only the context is stored; configure is empty, so no grantee is resolved and nothing is
		// granted.
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
	}
}
