package com.ibm.casemgmt.api.context;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Concrete <code>{@link P8ConnectionCache}</code> that should be sub-classed.
 * <p> 
 * This class will create connections as requested and put them into the cache
 * using a subclass–provided method.
 */
public abstract class
BaseP8ConnectionCache
    implements P8ConnectionCache
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    /**
     * Constructor
     */
    public BaseP8ConnectionCache() {
    }

    /**
     * Gets the {@link Connection} for the given CE URI.  If the cache does not 
     * contain a connection for this CE URI, one is created and added to the
     * cache.
     * 
     * @param   ceURI
     *            The Connection's CE URI
     */
    @Override
    public final Connection
    getP8Connection(
        final String ceURI)
    {
        // Nothing here serializes the miss path, so two threads missing on the same CE URI can
        // each create a connection; the later put replaces the earlier. Any thread safety has to
        // come from the subclass's get and put.
        Connection conn = doGetP8Connection(ceURI);
        // A null from doGetP8Connection is treated as a miss, so subclasses must return null
        // rather than throw when nothing is cached.
        if ( conn == null ) {
            CaseMgmtLogger.trace(logger, "getP8Connection: not cached, " +
                "creating new connection for " + ceURI);
            
            conn = Factory.Connection.getConnection(ceURI);
            doPutP8Connection(ceURI, conn);
        }
        // The newly created connection is returned even if the subclass's put chose not to keep
        // it.
        return conn;
    }
        
    /**
     * Gets the specified {@link Connection} from the cache, or null if not found.
     * 
     * @param   ceURI
     *            CE URI
     */
    protected abstract Connection
    doGetP8Connection(
        final String ceURI);
    
    /**
     * Puts a {@link Connection} into the cache.
     * 
     * @param   ceURI
     *          CE URI
     * @param   conn
     *          The {@link Connection}
     */
    protected abstract void
    doPutP8Connection(
        final String ceURI,
        final Connection conn);

}
