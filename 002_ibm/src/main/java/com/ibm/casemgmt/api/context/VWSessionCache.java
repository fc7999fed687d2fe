package com.ibm.casemgmt.api.context;

import filenet.vw.api.VWSession;

/**
 * 
 * Represents a cache of <code>{@link VWSession}</code> objects, used by CaseMgr
 * to utilize Workflow Manager connections.
 * <p>
 * The cache must be populated with a VWSession for each Workflow Manager 
 * for which an API request will be made.
 * <p>
 * See also <code>{@link CaseMgmtContext}</code>.
 */
public interface
VWSessionCache
{
    /**
     * Gets the {@link VWSession} for the specified CE URI and connection point.
     * If the cache does not contain a session for them, the
     * method must create a new one and add it to the cache.
     * 
     * @param   ceURI
     *             The Content Engine URI to which the Connection is required
     * @param   connPt
     *             The connection point
     * @return
     *             The VWSession object.
     */
    VWSession
    getVWSession(
        final String ceURI,
        final String connPt);
}
