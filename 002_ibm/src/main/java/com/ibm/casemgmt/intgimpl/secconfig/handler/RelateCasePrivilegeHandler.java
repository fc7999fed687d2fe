package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;

/**
 * The object representing the relate case privilege.
 * Configuring it does nothing.
 */
public class RelateCasePrivilegeHandler extends PrivilegeHandler {

	/**
	 * Constructor. Create a privilege handler of type relate case. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public RelateCasePrivilegeHandler(SecurityHandlerContext handlerCtx) {
		// Only the context is stored; configure is empty, so this privilege adds no permission and
		// resolves no grantees.
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
	}
}
