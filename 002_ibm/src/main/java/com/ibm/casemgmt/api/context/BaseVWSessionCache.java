package com.ibm.casemgmt.api.context;

import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Concrete <code>{@link VWSessionCache}</code> that should be sub-classed.
 * <p> 
 * This class will log on to the given connection point and will put 
 * the sessions into the cache.
 * <p>
 * See also <code>{@link CaseMgmtContext}</code>.
 */
public abstract class
BaseVWSessionCache
    implements VWSessionCache
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    /**
     *  Constructor
     */
    public BaseVWSessionCache() {
    }

    /**
     * Gets the {@link VWSession} for the given CE URI and connection point.  
     * If the cache does not contain a {@link VWSession} for this CE URI and  
     * connection point, one is created and added to the cache.
     * 
     */
    @Override
    public final VWSession
    getVWSession(
        final String ceURI,
        final String connPt)
    {
        // As with connections, concurrent misses for one CE URI and connection point can each log
        // on, and the last put wins.
        VWSession sess = doGetVWSession(ceURI, connPt);
        if ( sess == null ) {
            CaseMgmtLogger.trace(logger, "getVWSession: not cached, creating " +
                "new session for " + ceURI+"::"+connPt);
            
            try {
                // The session is cached only after logon and the locale call succeed, so a failed
                // logon leaves nothing in the cache and the next call tries again.
                sess = new VWSession();
                sess.setBootstrapCEURI(ceURI);
                sess.setDefaultWebApplication(11);
                sess.logon(connPt);
                // The locale comes from the calling thread's UserContext, so a cached session
                // keeps the locale of whichever thread created it, and later callers with other
                // locales reuse it unchanged.
                sess.setClientLocale(UserContext.get().getLocale());
                doPutVWSession(ceURI, connPt, sess);
            }
            catch (VWException ex) {
                // Every VWException from setup or logon, including one from the locale call,
                // surfaces as this login-failed CaseMgmtException, with ex passed along and no
                // message arguments.
                CaseMgmtException acmEx = 
                    ApiBridge.getCaseMgmtExceptionClassBridge().
                        createException("A0024E.PE_LOGIN_FAILED", ex, new Object[0]);
                throw acmEx;
            }
        }
        return sess;
    }
        
    /**
     * Gets the specified {@link VWSession} from the cache, or null if not found.  
     * 
     * @param   ceURI
     *          CE URI
     * @param   connPt
     *          Connection point
     */
    protected abstract VWSession
    doGetVWSession(
        final String ceURI,
        final String connPt);

    
    /**
     * Puts a {@link VWSession} into the cache.
     * 
     * @param   ceURI
     *          CE URI
     * @param   connPt
     *          Connection point
     * @param   sess
     *          The {@link VWSession}
     */
    protected abstract void
    doPutVWSession(
        final String ceURI,
        final String connPt,
        VWSession sess);
}
