package com.ibm.casemgmt.intgimpl.apibridge.objectref;

import com.ibm.casemgmt.api.context.P8ConnectionCache;

/**
 * INTERNAL CLASS ONLY.
 *
 * Resources needed by domain reference classes for resolving references.
 *
 */
public interface DomainReferenceContext
{
    /**
     * INTERNAL METHOD.
     * Gets the P8 connection cache that is used for resolving references to
     * P8 domain objects (such as case types, solutions, etc.).
     * @return The P8 connection cache, not null.
     */
    P8ConnectionCache getP8ConnectionCache();
}
