/*
 * Lazily creates and caches a CommonJ TimerManager and WorkManager, an EntitiesMediator and two
 * EntityManagerFactory instances in static fields. Every accessor is static synchronized, so all
 * five share one lock on the class: each cache is filled at most once between resets, and a slow
 * JNDI lookup blocks the factory accessors too. The timer and work manager JNDI names come from
 * the ContextParams singleton, so it must be populated before the first lookup. A failed lookup is
 * logged and rethrown as a RuntimeException with the field left null, so the next call tries
 * again. Factories that have been closed are rebuilt, and resetCaches clears everything without
 * closing anything.
 */
package com.ibm.ecm.task;

import com.ibm.ecm.task.entities.controller.EntitiesMediator;

import commonj.timers.TimerManager;
import commonj.work.WorkManager;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Helper class that looks up and caches the JNDI resources and the entity manager
 * factories used by the task manager.
 */
public class ResourcesLocator 
{
    /**
     * Each cache starts null and is filled on first use; because the fields are static, one set
     * serves every caller in the class loader.
     */
    private static TimerManager 		 commonJTimerManager;
    private static WorkManager 		 	 commonJWorkManager;
    private static EntitiesMediator	 	 entitiesMediator;
    private static EntityManagerFactory  entityManagerFactory;
    /**
     * A second factory cache, independent of entityManagerFactory, so two persistence units can
     * each have an open factory at once.
     */
    private static EntityManagerFactory  entityManagerFactory2;
    
	//----------------------------------------------------------------------------------------
    public static synchronized TimerManager getCommonJTimer ()
    {
        TaskLogger.finest (
            "ResourcesLocator", 
            "getCommonJTimer",
            "Enter getCommonJTimer");
        
        // The outer try exists so the finally block logs the exit line on every path, including
        // the RuntimeException below; on that path the logged result is null.
        try
        {
            if (commonJTimerManager == null)
            {
                // A new InitialContext is created for each lookup and closed afterwards; only the
                // TimerManager it returns is cached.
                InitialContext ctx = null;
                try {
                    ctx = new InitialContext ();
                    ContextParams cp = ContextParams.getShardInstance();
                    // If the name is bound to something other than a TimerManager, the cast throws
                    // ClassCastException, which the catch below handles like a naming failure.
                    commonJTimerManager = (TimerManager) ctx.lookup(cp.getCommonJTimerManagerJNDI());
                } catch (Exception e) {
                    TaskLogger.severe("ResourcesLocator", "getCommonJTimer", "Exception", e);
                    // Any failure is logged and rethrown unchecked, and the field stays null, so
                    // the next call repeats the lookup.
                    throw new RuntimeException(e);
                } finally {
                    if (ctx != null) {
                        // A failure to close is ignored so it cannot replace the lookup's result
                        // or its exception.
                        try { ctx.close(); } catch (NamingException ignore) { }
                    }
                }
            }
            
            return commonJTimerManager;
        }
        finally
        {
            TaskLogger.finest (
                "ResourcesLocator", 
                "getCommonJTimer",
                "Exit getCommonJTimer: result=" + ResourcesLocator.commonJTimerManager);
        }
    }

    
	//----------------------------------------------------------------------------------------
    public static synchronized WorkManager getCommonJWorkManager ()
    {
        TaskLogger.finest (
            "ResourcesLocator", 
            "getCommonJWorkManager",
            "Enter getCommonJWorkManager");
        
        try
        {
            // Follows the same lazy lookup as getCommonJTimer, using the work manager JNDI name
            // from ContextParams; a failure leaves the field null so the next call retries.
            if (commonJWorkManager == null)
            {
                InitialContext ctx = null;
                try {
                    ctx = new InitialContext ();
                    ContextParams cp = ContextParams.getShardInstance();
                    commonJWorkManager = (WorkManager) ctx.lookup(cp.getCommonJWorkManagerJNDI());
                } catch (Exception e) {
                    TaskLogger.severe("ResourcesLocator", "getCommonJWorkManager", "Exception", e);
                    throw new RuntimeException(e);
                } finally {
                    if (ctx != null) {
                        try { ctx.close(); } catch (NamingException ignore) { }
                    }
                }
            }
            
            return commonJWorkManager;
        }
        finally
        {
            TaskLogger.finest (
                "ResourcesLocator", 
                "getCommonJWorkManager",
                "Exit getCommonJWorkManager: result=" + ResourcesLocator.commonJWorkManager);
        }
    }

    //----------------------------------------------------------------------------------------
    public synchronized static EntitiesMediator getEntitiesMediator ()
    {
        TaskLogger.finest (
            "ResourcesLocator", 
            "getEntitiesMediator",
            "Enter getEntitiesMediator");
        
        try
        {
            if (entitiesMediator == null)
            {
                // Created with no arguments on the first call; after resetCaches, the next call
                // creates a new instance in place of the old one.
                entitiesMediator = new EntitiesMediator ();
            }

            return entitiesMediator;
        }
        finally
        {
            TaskLogger.finest (
                "ResourcesLocator", 
                "getEntitiesMediator",
                "Exit getEntitiesMediator: result=" + ResourcesLocator.entitiesMediator);
        }
    }

    //----------------------------------------------------------------------------------------
    public synchronized static EntityManagerFactory getEntityManagerFactory (
        String persistantUnitName)
    {
        TaskLogger.finest (
            "ResourcesLocator", 
            "getEntityManagerFactory",
            "Enter getEntityManagerFactory: persistantUnitName=" + persistantUnitName);
        
        try
        {
            // The cached factory is reused only while isOpen is true; a closed factory is dropped
            // and rebuilt below.
            if (entityManagerFactory != null)
            {
                if (entityManagerFactory.isOpen())
                {
                    return entityManagerFactory;
                }
                else
                {
                    entityManagerFactory = null;
                    TaskLogger.fine (
                        "ResourcesLocator", 
                        "getEntityManagerFactory",
                        "Reinitializing entity manager factory because it was closed");
                }
            }
            
            // persistantUnitName is used only when a factory is created: after a first call with
            // "ECMTaskManagerTask", a later call with "NexusTask" returns the still-open
            // ECMTaskManagerTask factory. If creation throws, the field stays null and the
            // exception propagates to the caller.
            entityManagerFactory = 
                Persistence.createEntityManagerFactory (persistantUnitName);
            
            return entityManagerFactory;
        }
        finally
        {
            TaskLogger.finest (
                "ResourcesLocator", 
                "getEntityManagerFactory",
                "Exit getEntityManagerFactory: result=" + ResourcesLocator.entityManagerFactory);
        }
    }

    //----------------------------------------------------------------------------------------
    public synchronized static EntityManagerFactory getNexusEntityManagerFactory (
        String persistantUnitName)
    {
        // The trace and fine lines in this method use the getEntityManagerFactory label, so log
        // entries from the two factory methods look the same.
        TaskLogger.finest (
            "ResourcesLocator", 
            "getEntityManagerFactory",
            "Enter getEntityManagerFactory: persistantUnitName=" + persistantUnitName);
        
        try
        {
            // Follows the same logic as getEntityManagerFactory on its own field, with the same
            // rule that the unit name is ignored while the cached factory is open.
            if (entityManagerFactory2 != null)
            {
                if (entityManagerFactory2.isOpen())
                {
                    return entityManagerFactory2;
                }
                else
                {
                    entityManagerFactory2 = null;
                    TaskLogger.fine (
                        "ResourcesLocator", 
                        "getEntityManagerFactory",
                        "Reinitializing entity manager factory because it was closed");
                }
            }
            
            entityManagerFactory2 = 
                Persistence.createEntityManagerFactory (persistantUnitName);
            
            return entityManagerFactory2;
        }
        finally
        {
            TaskLogger.finest (
                "ResourcesLocator", 
                "getEntityManagerFactory",
                "Exit getEntityManagerFactory: result=" + ResourcesLocator.entityManagerFactory2);
        }
    }

    //----------------------------------------------------------------------------------------
    public static synchronized void resetCaches ()
    {
        // Only drops the references: factories are not closed here, so an open one stays open.
        // Because it holds the same class lock as the getters, a reset never overlaps a lookup in
        // progress.
        commonJTimerManager = null;
        commonJWorkManager = null;
        entitiesMediator = null;
        entityManagerFactory = null;
        entityManagerFactory2 = null;
    }

}
