package com.ibm.casemgmt.api.context;

import com.filenet.api.core.Connection;

/**
 * 
 * Represents a cache of <code>{@link Connection}</code> objects, used by CaseMgr
 * APIs and other components to utilize Content Platform Engine connections.
 * <p>
 * The cache must be populated with a Connection for each Content Platform Engine 
 * for which an API request will be made.
 * <p>
 * See also <code>{@link CaseMgmtContext}</code>.
 */
public interface
P8ConnectionCache
{
    /**
     * Gets the {@link Connection} for the specified CE URI.  If the cache
     * does not contain a connection for the specified CE URI, the
     * method must create a new one and add it to the cache.
     * 
     * @param   ceURI
     *             The Content Engine URI to which the Connection is required
     * @return
     *             The Connection object
     */
    Connection
    getP8Connection(
        final String ceURI);
}
