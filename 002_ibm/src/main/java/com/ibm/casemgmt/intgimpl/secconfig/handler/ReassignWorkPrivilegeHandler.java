package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;

/**
 * The object representing the reassign work privilege.
 * Configuring it does nothing.
 */
public class ReassignWorkPrivilegeHandler extends PrivilegeHandler {

	/**
	 * Constructor. Create a privilege handler of type reassign work. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public ReassignWorkPrivilegeHandler(SecurityHandlerContext handlerCtx) {
		// Only the context is stored; configure adds no grants, so grantee names are never loaded
		// for this handler.
		super(handlerCtx);
	}

	/* (non-Javadoc)
	 * @see com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler#configure()
	 */
	@Override
	public void configure() {
	}
}
