/*
 * Runs background tasks on one shared thread pool and finds the Subject those tasks should run as.
 * The pool is built once when the class loads, with its maximum size taken from a system property.
 * dispatchWork hands each task to that pool and turns a rejection into a case-management
 * exception. shutdown stops the pool and waits a bounded time. determineAuthenticatedSubject tries
 * the application server's current Subject first, then the UserContext.
 */
package com.ibm.casemgmt.intgimpl;

import com.filenet.api.util.UserContext;
import com.filenet.apiimpl.util.J2EEUtil;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BackgroundWorkDispatcher provides a static method for starting background
 * tasks in a thread pool.
 */
public final class BackgroundWorkDispatcher {

    private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * The property overrides only the maximum pool size; the core size always starts at the
     * default.
     */
    private final static String THREAD_POOL_SIZE_SYSPROP_NAME = "casemgmt.bkgThreadPoolSize";
    private final static int DEFAULT_CORE_POOL_SIZE = 4;
    private final static int DEFAULT_MAX_POOL_SIZE = 14;
    private final static long THREAD_IDLE_TIME_MINUTES = 10;

    /**
     * Because the executor uses a SynchronousQueue, nothing is queued: each task needs an idle
     * thread or a new one below the maximum, or it is rejected.
     */
    private final static ThreadPoolExecutor pool;

    static {
        int effectiveCorePoolSize = DEFAULT_CORE_POOL_SIZE;
        int effectiveMaxPoolSize = DEFAULT_MAX_POOL_SIZE;
        String poolSizePropVal = System.getProperty(THREAD_POOL_SIZE_SYSPROP_NAME);
        // An empty value is ignored in the same way as an unset one.
        if (poolSizePropVal!=null && poolSizePropVal.length()>0) {
            CaseMgmtLogger.trace(logger, "System property " + THREAD_POOL_SIZE_SYSPROP_NAME + " override: " + poolSizePropVal);
            try {
                // A non-numeric value makes parseInt throw before the assignment, so the warning
                // is logged and the maximum stays 14. A value of zero or less is reset to 14.
                effectiveMaxPoolSize = Integer.parseInt(poolSizePropVal);
                if (effectiveMaxPoolSize<=0) {
                    CaseMgmtLogger.trace(logger, "Invalid thread pool size system property override, using default instead.");
                    effectiveMaxPoolSize = DEFAULT_MAX_POOL_SIZE;
                }
            } catch (Throwable t) {
                CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
            }
        }
        // ThreadPoolExecutor refuses a maximum below the core size, so the core is lowered to
        // match. For example, a property value of "2" gives core 2 and max 2.
        if (effectiveCorePoolSize > effectiveMaxPoolSize)
            effectiveCorePoolSize = effectiveMaxPoolSize;
        CaseMgmtLogger.trace(logger, "For background work, using core thread pool size " + effectiveCorePoolSize + ", max size " + effectiveMaxPoolSize);
        // Threads above the core count end after 10 idle minutes.
        pool = new ThreadPoolExecutor(effectiveCorePoolSize, effectiveMaxPoolSize, THREAD_IDLE_TIME_MINUTES, TimeUnit.MINUTES, new SynchronousQueue<Runnable>());        
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private BackgroundWorkDispatcher() {}

    /**
     * Determines the Subject of the currently authenticated principal, if any.
     * 
     * @return the Subject
     */
    public static Subject determineAuthenticatedSubject() {
        Subject subject = null;

        // Attempt to look for Subject
        J2EEUtil j2eeUtil = J2EEUtil.getInstance();
        if (j2eeUtil!=null) {
            subject = j2eeUtil.getCurrentSubject();
            if (subject!=null) {
                CaseMgmtLogger.trace(logger, "J2EEUtil Subject type: " + subject.getClass().getName());
            } else {
                if (logger.isTraceEnabled())
                    CaseMgmtLogger.trace(logger, "J2EEUtil returned no Subject");
            }
        } else {
            if (logger.isTraceEnabled())
                CaseMgmtLogger.trace(logger, "No J2EEUtil or not running in an App Server.");
        }
        // A J2EE Subject with no principals counts as missing. If UserContext.get() then returns
        // null, that empty Subject is still returned.
        if (subject==null || subject.getPrincipals().isEmpty()) {
            // No J2EE Subject, try UserContext
            UserContext uc = UserContext.get();
            if (uc!=null) {
                subject = uc.getSubject();
                if (logger.isTraceEnabled()) {
                    if (subject!=null)
                        CaseMgmtLogger.trace(logger, "UserContext Subject type: " + subject.getClass().getName());
                    else
                        CaseMgmtLogger.trace(logger, "UserContext holds no Subject");
                }
            } else {
                if (logger.isTraceEnabled())
                    CaseMgmtLogger.trace(logger, "No UserContext");
            }                
        }
        // Only a null Subject fails here. An empty one passes.
        if (subject==null) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0089E.NO_AUTHENTICATED_SUBJECT_FOR_BACKGROUND_PROCESSING");
        }
        
        return subject;
    }

    /**
     * Dispatches background work in a separate thread.
     * 
     * @param worker
     *            a task to run.
     */
    public static void dispatchWork(Runnable worker) {
        try {
            // With the default abort policy, the task is rejected once all maximum threads are
            // busy, and also after shutdown. Both cases give the same exception.
            pool.execute(worker);
        } catch (RejectedExecutionException e) {
            // All pool threads are busy
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0091E.NO_THREAD_FOR_BACKGROUND_PROCESSING");
        }
    }


    /**
     * Shuts down the thread pool and blocks until all work is done or the timeout has been reached.
     */
    public static void shutdown() {
        // New tasks are refused from here on, while running tasks keep going.
        pool.shutdown();
        
        // Awaits completion.
        try {
            final int timeOutSeconds = 20;
            // After 20 seconds without termination, only a warning is logged. Tasks still running
            // are left to finish.
            boolean terminated = pool.awaitTermination(timeOutSeconds, TimeUnit.SECONDS);
            if (terminated)
                CaseMgmtLogger.trace(logger, "Thread pool terminated normally");
            else
                CaseMgmtLogger.warn(logger, ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0286W.THREAD_POOL_TIME_OUT").getLocalizedMessage());
            
        } catch (InterruptedException e) {
            // An interrupt during the wait is logged as a warning, and the method returns.
            CaseMgmtLogger.warn(logger, e.getLocalizedMessage(), e);
        }
    }

}
