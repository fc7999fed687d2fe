package com.ibm.casemgmt.api.context;

import com.filenet.api.core.Connection;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A minimal <code>{@link P8ConnectionCache}</code> implementation.
 * <p> 
 * This class keeps the connections in a map keyed by CE URI.
 */
public final class
SimpleP8ConnectionCache
    extends BaseP8ConnectionCache
{
    /**
     * A plain HashMap with no locking, so an instance shared between threads needs outside
     * synchronization. A null CE URI is accepted and cached under the null key.
     */
    private final Map<String, Connection> cache;
    
    /**
     * Constructs a SimpleP8ConnectionCache.
     */
    public SimpleP8ConnectionCache()
    {        
        cache = new HashMap<String, Connection>();
    }
    
    
    /**
     * Gets the {@link Connection} for the given CE URI.
     * Returns null if the cache does not contain a connection for this CE URI.
     */
    @Override
	protected Connection
    doGetP8Connection(
        final String ceURI)
    {
        // A null result tells the base class to create and put a new connection.
        return cache.get(ceURI);
    }
    
    
    /**
     * Adds a {@link Connection} into the cache.
     */
    @Override
	protected void
    doPutP8Connection(
        final String ceURI,
        final Connection conn)
    {
        // An existing entry for the same CE URI is replaced.
        this.cache.put(ceURI, conn);
    }
}
