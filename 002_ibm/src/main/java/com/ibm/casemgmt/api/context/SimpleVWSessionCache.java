package com.ibm.casemgmt.api.context;

import filenet.vw.api.VWSession;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A minimal <code>{@link VWSessionCache}</code> implementation.
 * <p> 
 * This class keeps the sessions in a map keyed by CE URI and
 * connection point.
 * <p>
 * See also <code>{@link CaseMgmtContext}</code>.
 */
public final class
SimpleVWSessionCache
    extends BaseVWSessionCache
{
    /**
     * A plain HashMap with no locking, so an instance shared between threads needs outside
     * synchronization.
     */
    private final Map<String, VWSession> cache;
    private final static String KEY_SEPARATOR = "::";
    
    /**        
     *  Constructs a SimpleVWSessionCache.
     */
    public SimpleVWSessionCache()
    {        
        this.cache = new HashMap<String, VWSession>();
    }
    
    
    /**
     * Gets the {@link VWSession} for the given CE URI and connection point.
     * Returns null if the cache does not contain a VWSession for them.
     */
    @Override
	protected VWSession
    doGetVWSession(
        final String ceURI,
        final String connPt)
    {
        // A null result tells the base class to log on and put a new session.
        return cache.get(getKey(ceURI, connPt));
    }
    
    
    /**
     * Adds a {@link VWSession} into the cache.
     */
    @Override
	protected void
    doPutVWSession(
        final String ceURI,
        final String connPt,
        VWSession sess)
    {
        this.cache.put(getKey(ceURI, connPt), sess);
    }
    
    // Gets the key from this pair of values
    private String
    getKey(
    	final String ceURI,
    	final String connPt)
    {
    	// For example, "ceA" and "cp1" give "ceA::cp1", and a null part becomes the text "null".
    	// Parts that themselves contain "::" can collide: ("a::b", "c") and ("a", "b::c") both
    	// give "a::b::c".
    	return ceURI+KEY_SEPARATOR+connPt;
    }
}
