package com.ibm.casemgmt.intgimpl.apibridge.context;

import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.callcache.CallCacheRegistry;
import com.ibm.casemgmt.intgimpl.context.AuthenticationContext;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for instances of CaseMgmtContextImpl.
 */
public interface CaseMgmtContextInstanceBridge extends InstanceBridge
{
    /**
     * INTERNAL METHOD.
     * Gets the per-context call cache registry.
     * @return The call cache registry.
     */
    CallCacheRegistry getCallCacheRegistry();

    /**
     * INTERNAL METHOD.
     * Gets the authentication context. If the authentication context was not explicitly
     * specified, one will be created (possibly using contextual information).
     * @return The authentication context.
     */
    AuthenticationContext getAuthenticationContext();

    /**
     * INTERNAL METHOD.
     * Indicates whether an authentication context was specified explicitly.
     * @return Returns true if an authentication context was passed in when this
     *         object was cosntructed; false if not.
     */
    boolean isAuthenticationContextSpecified();
    
    /**
     * Records the locale list for this context as an Accept-Language header value. What the
     * returned string holds is defined by the implementation, not by this interface.
     */
    String setAcceptLanguageHeader(String locales);
    
    /**
     * Returns the Accept-Language value this context currently holds.
     */
    String getAcceptLanguageHeader();

}
