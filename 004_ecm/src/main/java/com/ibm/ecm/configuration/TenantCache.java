/*
 * Keeps a time-limited key/value cache whose table, cleanup thread and settings are static, and so
 * are shared by every instance. Each entry carries an expiration time. A low-priority background
 * thread periodically sweeps out expired entries, and lookups also drop an expired entry when they
 * meet one. The cache only works while that thread runs: a positive setThreadSleepTime starts or
 * retunes it, add refuses entries when no thread exists, and get returns null while the sleep time
 * is zero. A zero sleep time makes the thread empty the table and end.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/*
 * 
 * Tenant Cache Provider class
 * 
 */
public class TenantCache implements CacheInterface, Serializable
{
   /**
    * Maps String keys to WCCacheObject; its monitor guards every read and write of the entries.
    */
   private static transient Hashtable cacheTable = null;
   private static transient WCCacheThread cacheThread = null;

   /**
    * Guards threadSleepTime, objectExpiration and replacement of the cacheThread reference.
    */
   private static transient Object threadSleepLock = new Object();
   private static int threadSleepTime = 0;
   /**
    * Default lifetime in minutes used by add(key, object); while it is zero such entries are not
    * stored.
    */
   private static int objectExpiration = 0;

   private final static long MILLISECONDS_PER_MINUTE = 60000;
   /**
    * Equals 365 * 24 * 60 and caps both entry lifetimes and the sweep interval.
    */
   private final static int MINUTES_PER_YEAR = 525600;
   private final static int CACHE_SIZE = 500;

   //inner class WCCacheObject
   private class WCCacheObject implements Serializable
   {
      private long expirationTimestamp = 0;
      transient private Object cacheObject;
      transient private String cacheObjectKey;

      private static final long serialVersionUID = -6386255410114374495L;

      private WCCacheObject()
      {}

      private WCCacheObject(String key, Object object, int expiresInMinutes)
      {
         // Lifetimes above one year are clamped to the cap.
         if (expiresInMinutes > getMaxTimeout()) {
            expiresInMinutes = getMaxTimeout();
         }

         // MILLISECONDS_PER_MINUTE is a long, so the product is computed in long. The cap of
         // 525600 minutes gives 31,536,000,000 ms without int overflow.
         long expiresInMilli = expiresInMinutes * MILLISECONDS_PER_MINUTE;
         expirationTimestamp = getTime() + expiresInMilli;
         cacheObjectKey = key;
         cacheObject = object;
      }

      private long getTime()
      {
         return Calendar.getInstance().getTime().getTime();
      }

      private boolean isExpired()
      {
         // An entry counts as expired only once the current epoch milliseconds pass the stored
         // instant.
         return getTime() > getExpirationTimestamp();
      }

      private long getExpirationTimestamp()
      {
         return expirationTimestamp;
      }

      private Object getObject()
      {
         return cacheObject;
      }

      private String getKey()
      {
         return cacheObjectKey;
      }

      @Override
      public String toString()
      {
         return "key " + getKey() + ", isExpired " + isExpired() + ", expiration " + new Timestamp(getExpirationTimestamp()).toString();
      }
   } // inner class

   // inner class WCCacheThread
   private class WCCacheThread extends Thread
   {
      volatile int threadMinutesSleep = 0;

      private WCCacheThread()
      {
         threadMinutesSleep = 0;
      }

      private WCCacheThread(int minutesSleepTime)
      {
         threadMinutesSleep = minutesSleepTime;
      }

      public void setThreadSleepTime(int minutesSleepTime)
      {
         threadMinutesSleep = minutesSleepTime;
      }

      public int getThreadSleepTime()
      {
         return threadMinutesSleep;
      }

      @Override
      public void run()
      {
         // A local monitor whose only job is to make wait legal. No other code can reach it, so a
         // changed sleep time is read once the current wait ends or the thread is interrupted.
         Object runLock = new Object();
         synchronized (runLock)
         {
            try
            {
               while (true) {
                  // Each sweep holds the table lock, so adds and gets wait until it finishes.
                  synchronized (cacheTable)
                  {
                     Set keySet = cacheTable.keySet();
                     Iterator keys = keySet.iterator();
                     while (keys.hasNext())
                     {
                        String key = (String) keys.next();
                        WCCacheObject cacheObject = getCacheObject(key);
                        if (cacheObject.isExpired()) {
                           // Removing through the key-set iterator deletes the entry from the
                           // table itself.
                           keys.remove();
                        }
                     }
                  }

                  // The sleep time is read again each round, so a change from setThreadSleepTime
                  // applies from the next cycle.
                  int sleepTime = cacheThread.getThreadSleepTime();
                  if (sleepTime > 0) {
                     runLock.wait(sleepTime * MILLISECONDS_PER_MINUTE);
                  } else {
                     // With a zero sleep time the cache is emptied, and the thread ends unless a
                     // positive value arrived under threadSleepLock.
                     clear();
                     // A positive sleep time set meanwhile keeps this thread running.
                     synchronized (threadSleepLock) {
                        if (threadMinutesSleep > 0) continue;
                        cacheThread = null;
                     }
                     break;
                  }
               }
            } catch (ConcurrentModificationException ex) {
            } catch (Exception ex) {
            } finally {
               // A thread that ends through an exception drops the shared reference as well.
               synchronized (threadSleepLock) {
                  // Clears the reference only if it still points at this thread, so a newer thread
                  // started meanwhile is kept.
                  if (cacheThread == this) {
                     cacheThread = null;
                  }
               }
            }
         } // synchronized (runLock)
      } // run
   } // inner class

   protected TenantCache()
   {
      // Each construction installs a fresh shared table, discarding the entries held through any
      // earlier instance.
      cacheTable = new Hashtable(CACHE_SIZE);
   }

   public void clear()
   {
      synchronized (cacheTable)
      {
         // Empties the shared table in place while holding its lock.
         cacheTable.clear();
      }
   }

   public static int getMaxTimeout()
   {
      return MINUTES_PER_YEAR;
   }

   public void stopThread()
   {
      // Same as setting a zero sleep time: the thread empties the cache and exits after its
      // current wait.
      setThreadSleepTime(0);
   }

   /**
    * Sets the global cache sleep time in minutes, capped at the maximum timeout.
    * A value of zero or less stops the cleanup thread.
    * 
    * @param minutesSleepTime
    */
   public void setThreadSleepTime(int minutesSleepTime)
   {
      String methodName = "setThreadSleepTime";

      synchronized(threadSleepLock) {
         if(minutesSleepTime > 0) {
   
            // For example, 600000 minutes becomes 525600.
            if(minutesSleepTime > getMaxTimeout())
               minutesSleepTime = getMaxTimeout();
   
            threadSleepTime = minutesSleepTime;
   
            // Starts a new thread when none exists or the old one has died; otherwise the running
            // thread gets the new interval.
            if(cacheThread == null || (!cacheThread.isAlive() && threadSleepTime > 0))
            {
               cacheThread = new WCCacheThread(threadSleepTime);
               cacheThread.setPriority(Thread.MIN_PRIORITY);
               cacheThread.start();
            } else if(cacheThread != null) {
               cacheThread.setThreadSleepTime(threadSleepTime); 
            }
         } else {
            // The stored value drops to zero at once, which disables get immediately, while the
            // thread stops on its next cycle.
            threadSleepTime = 0;
            if(cacheThread != null && cacheThread.isAlive())
               cacheThread.setThreadSleepTime(threadSleepTime);
         }
      } // synchronized(threadSleepLock)
   }
   
   public int getThreadSleepTime()
   {
      int retval = 0;
      synchronized(threadSleepLock) {
         retval = threadSleepTime;
      }
      return retval;
   }

   public void setDefaultObjectExpirationPeriod(int objectExpirationPeriod)
   {
      String methodName = "setObjectExpirationPeriod";
      
      synchronized(threadSleepLock) {
         // Negative values and values above the cap become 525600 minutes, and zero stays zero.
         // For example, -5 and 600000 both give 525600, while 30 stays 30.
         if(objectExpirationPeriod > 0 || objectExpirationPeriod < 0)
         {
            if(objectExpirationPeriod > getMaxTimeout() || objectExpirationPeriod < 0)
               objectExpiration = getMaxTimeout();
            else
               objectExpiration = objectExpirationPeriod;
         } else {
            objectExpiration = 0;
         }
      } // synchronized(threadSleepLock)
   }
   
   public int getDefaultObjectExpirationPeriod()
   {
      int retval = 0;
      synchronized(threadSleepLock) {
         retval = objectExpiration;
      }
      return retval;
   }

   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      String lineSeparator = System.getProperty("line.separator");

      synchronized (cacheTable)
      {
         sb.append("thread sleep duration: " + getThreadSleepTime());
         sb.append(lineSeparator);
         sb.append("dump cache: ");
         sb.append(lineSeparator);
         Set keySet = cacheTable.keySet();
         Iterator keys = keySet.iterator();
         while (keys.hasNext())
         {
            String key = (String) keys.next();
            WCCacheObject cacheObject = (WCCacheObject) cacheTable.get(key);
            sb.append(cacheObject.toString());
            sb.append("    ");
            sb.append(lineSeparator);
         }
      }
      return sb.toString();
   }

   @Override
   public boolean add(String key, Object object)
   {
      // Uses the default lifetime; while that is zero, the entry is not stored and false is
      // returned.
      return this.add(key, object, getDefaultObjectExpirationPeriod());
   }
   
   public boolean add(String key, Object object, int expiresInMinutes)
   {
      boolean added = false;

      // A negative lifetime means the maximum, and zero means the entry is not stored.
      if(expiresInMinutes < 0)
         expiresInMinutes = getMaxTimeout();
      
      if(expiresInMinutes > 0) {
         WCCacheObject cacheObject = new WCCacheObject(key, object, expiresInMinutes);

         synchronized(cacheTable) {
            // Entries are accepted only while a cleanup thread exists, so nothing is cached until
            // setThreadSleepTime gets a positive value.
            if(cacheThread != null) {
               cacheTable.put(key, cacheObject);
               added = true;
            }
         }
      }
      return added;
   }

   @Override
   public boolean remove(String key)
   {
      boolean removed = false;

      synchronized (cacheTable)
      {
         WCCacheObject cacheObject = getCacheObject(key);
         if (cacheObject != null) {
            Object object = null;
            object = cacheTable.remove(key);
            if (object != null) removed = true;
         }
      }
      return removed;
   }

   @Override
   public Object get(String key)
   {
      Object object = null;

      // if the cleanup thread sleep time is zero then the cache is not used
      if (getThreadSleepTime() == 0) {
         return null;
      }

      synchronized (cacheTable)
      {
         WCCacheObject cacheObject = getCacheObject(key);
         if (cacheObject != null) {
            // An expired entry is removed on sight. remove takes the same table lock again, which
            // Java monitors allow for the thread already holding it.
            if (cacheObject.isExpired())
            {
               remove(key); // remove from the cache if it is expired
            } else {
               object = cacheObject.getObject();
            }
         }
      }

      return object;
   }

   public Iterator getKeys()
   {
      Iterator theIterator = null;

      synchronized(cacheTable) {
         // Returns an iterator over a copy of the keys, so callers can iterate without holding the
         // lock and without clashing with the sweep.
         Set keySet = cacheTable.keySet();
         if(keySet != null)
            return new ArrayList(keySet).iterator();
      }

      return theIterator;
   }

   public boolean isEmpty()
   {
      boolean isEmpty = true;

      synchronized (cacheTable) {
         isEmpty = cacheTable.isEmpty();
      }

      return isEmpty;
   }

   private WCCacheObject getCacheObject(String key)
   {
      WCCacheObject cacheObject = null;

      synchronized (cacheTable)
      {
         // Hashtable.get yields null for an unknown key, which callers treat as absent.
         cacheObject = (WCCacheObject) cacheTable.get(key);
      }
      return cacheObject;
   }

   private static final long serialVersionUID = -6677411056110525860L;
}
