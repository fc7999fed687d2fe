package com.ibm.casemgmt.intgimpl;

import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.context.SimpleP8ConnectionCache;
import com.ibm.casemgmt.api.context.SimpleVWSessionCache;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.context.AuthenticationContext;
import com.ibm.casemgmt.intgimpl.context.CaseMgmtAuthentication;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Locale;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class can be subclassed in order to run code in a background thread.
 * Code to be run defined in subclass needs to be be implemented in method execute.
 *
 */
public abstract class BackgroundWorker implements Runnable
{
	private static final Log logger = LogFactory.getLog( CaseMgmtConstants.LOGGER_API );
	
    private final javax.security.auth.Subject authSubject;
    private final java.util.Locale userLocale;
    private final CaseMgmtAuthentication authentication;
    /**
     * stopPending is set only by requestStop and read only by shouldStop. stopped is set only by
     * setStopped and is never cleared.
     */
    private transient volatile boolean stopPending;
    private transient volatile boolean stopped;

    /**
     * Constructor for sub-class.
     * @param authSubject   - authenticated subject
     * @param userLocale    - the Locale for the authenticated user
     */
    protected BackgroundWorker(Subject authSubject, Locale userLocale) 
    {
        // Both are required because run() applies them on another thread, whose own subject and
        // locale are not used.
        if (authSubject == null || userLocale == null)
            throw new IllegalArgumentException();

        // Read on the creating thread. Only the CaseMgmtAuthentication is carried into run(); the
        // session and connection caches are not.
        CaseMgmtContext ctx = CaseMgmtContext.get();
        CaseMgmtAuthentication tempAuthentication = null;
        CaseMgmtContextInstanceBridge ctxBridge = ApiBridge.getCaseMgmtContextInstanceBridge(ctx);
        if (ctxBridge.isAuthenticationContextSpecified())
        {
            tempAuthentication = ctxBridge.getAuthenticationContext().getAuthentication();
        }
   
        this.authSubject = authSubject;
        this.userLocale = userLocale;
        this.authentication = tempAuthentication;
    }

    /**
     * Entry point for the code that this class runs on a thread.
     */
    @Override
	public final void run() 
    {
        // Handle authentication and locale for CE code and EventAPI code called from the sub-class code:
        UserContext uc = UserContext.get();
        // Captured before any change so the finally block can leave the thread's locale as it
        // found it.
        Locale origLocale = uc.getLocale();
        // Paired with popSubject() in the finally block; every push must have exactly one pop.
        uc.pushSubject(this.authSubject);
        uc.setLocale(this.userLocale);
        
        // Handle resetting CaseMgmtContext:
        AuthenticationContext authCtxImpl = null;
        // With no authentication captured at construction, the new context gets a null
        // authentication context.
        if (this.authentication != null)
        {
            // Only getAuthentication carries data. Username, password and SPNEGO token are always
            // null, so authentication comes from the captured object.
            authCtxImpl = new AuthenticationContext(){
                @Override
                public String getUsername(){ return null; }
                @Override
                public String getPassword(){ return null; }
                @Override
                public String getSPNEGOToken(){ return null; }
                @Override
                public CaseMgmtAuthentication getAuthentication(){ return BackgroundWorker.this.authentication; }
            };
        }
        // Each run gets fresh VW session and P8 connection caches, so nothing is shared with the
        // thread's previous context. prevCtx is put back in the finally block.
        CaseMgmtContext prevCtx = CaseMgmtContext.set(
                ApiBridge.getCaseMgmtContextClassBridge().newInstance(
                            new SimpleVWSessionCache(),
                            new SimpleP8ConnectionCache(),
                            authCtxImpl));
        
        // The setup above happens outside the try, so a failure there means execute() never runs
        // and the finally block does not run either.
        try 
        {
            this.execute();
        }
        finally 
        {
            // Mark the work as stopped and restore the previous locale, subject and context.
            this.setStopped();
            // setStopped runs first, so a caller of requestStopAndWait can return before this
            // thread has restored its locale, subject and context.
            uc.setLocale(origLocale);
            uc.popSubject();
            CaseMgmtContext.set(prevCtx);
        }
    }

    /*
     * Mark the instance as stopped and wake up any waiting threads.
     */
    private synchronized void setStopped() 
    {
        this.stopped = true;
        // Wakes every caller blocked in requestStopAndWait's wait(1000L).
        this.notifyAll();
    }

    /**
     * Request that the background work should stop.
     * (Since the work may not be from this class, this method can not guarantee immediate stopping.)
     */
    public final void requestStop() 
    {
        // Only sets a flag; nothing is interrupted. The work stops only if execute() polls
        // shouldStop().
        this.stopPending = true;
    }

    /** 
     * Request that the background work should stop and wait for the work to finish.
     * (Since the work may not be from this class, this method can not guarantee immediate stopping.)
     * @param millisToWait  - The number of milliseconds to wait for the background work to stop.
     * @return return true if background work has actually stopped (done running).
     */
    public final boolean requestStopAndWait(long millisToWait) 
    {
        this.requestStop();
        // The deadline is absolute. Because the loop is do-while, a zero or negative wait still
        // waits up to one second once. With 2500 ms it waits in slices of at most 1 s and can run
        // past the deadline by up to 1 s.
        long timeout = System.currentTimeMillis() + millisToWait;
        
        do 
        {
            synchronized(this) 
            {
                try 
                {
                    // Checked under the same lock as setStopped, so a notifyAll between the check
                    // and the wait is not lost.
                    if (! this.stopped)
                        this.wait(1000L);  // wait up to 1 second
                }
                catch (InterruptedException e) 
                {
                    // An interrupt is only logged; the loop goes on until the work stops or the
                    // deadline passes.
                    CaseMgmtLogger.warn(logger, CaseMgmtException.getEffectiveExceptionMessage(e), e);
                }
            }
        }
        while (! this.stopped && System.currentTimeMillis() < timeout);

        // false means the deadline passed while execute() was still running.
        return this.stopped;
    }

    /*
     * Retrieve the stopped status of the instance.
     */
    public final boolean isStopped() 
    {
        // true only once execute() has returned or thrown.
        return this.stopped;
    }

    /**
     * Subclass must implement this method and should perform the work which would 
     * be run in the background.
     */
    protected abstract void execute();

    /**
     * Check if a stop request has been made. 
     * <p>
     * This method is intended to be called by code in the <code>execute</code> method
     * to poll for a possible requested stop. If a stop is pending, this method will
     * return <code>true</code>. Otherwise, <code>false</code> is returned.
     */
    protected final boolean shouldStop() 
    {
        // Stays true once requestStop has been called; it is never reset.
        return this.stopPending;
    }
}
