package com.ibm.casemgmt.intgimpl.apibridge.context;

import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.context.P8ConnectionCache;
import com.ibm.casemgmt.api.context.VWSessionCache;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.context.AuthenticationContext;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class CaseMgmtContextImpl.
 */
public interface CaseMgmtContextClassBridge extends ClassBridge
{
    /**
     * Create a new CaseMgmtContext instance.
     * @param vwSessionCache Optional VWSession cache.
     * @param p8ConnectionCache Optional P8Connection cache.
     * @param authCtx Optional authentication context.
     * @return The new CaseMgmtContext.
     */
    CaseMgmtContext newInstance(VWSessionCache vwSessionCache, P8ConnectionCache p8ConnectionCache, AuthenticationContext authCtx);
}
