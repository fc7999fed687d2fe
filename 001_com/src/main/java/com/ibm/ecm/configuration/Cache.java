package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>A cache containing key, object pairs for temporary storage.  Objects are removed at the time of
 * retrieval if they are out of date.  Additionally, a thread can be initialized that will clean
 * out expired objects at any specified thread timeout.</p>
 */
public class Cache implements Serializable, CacheInterface
{
    /**
     * Cache container with small size
     */
    private static transient Hashtable cacheTable = null;
    /**
     * The singleton instance.
     */
    private static transient Cache cache = null;
    /**
     * Object lock for synchronization
     */
    private static transient Object initLock = new Object();
    /**
     * Indicates whether to print the traces
     */
    private static transient boolean _debug = true;
    /**
     * thread that cleans out expired objects while the thread sleep time is > 0
     */
    private static transient WCCacheThread cacheThread = null;
    /**
     * sync lock around the thread sleep time
     */
    private static transient Object threadSleepLock = new Object();
    /**
     * saves the thread sleep time so it is known when to create and destroy the thread.
     */
    private static int threadSleepTime = 0;
    /**
     * default minutes an object will remain in the cache
     */
    private static int objectExpiration = 0;
    
    /**
     * The number of milliseconds in a minute
     */
    private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;

    /** 
     * The number of minutes in a year 
     */
    private static final int MINUTES_PER_YEAR = 60 * 24 * 365;
    
    /**
     * cache size const
     */
    private static final int CACHE_SIZE = 500;
	private static final long serialVersionUID = -6677411056110525860L;

    /**
     * Private Constructor - Use getInstance() method to construct this class return the singleton.
     */
    private Cache()
    {               
    	// 500 is the initial capacity of the Hashtable, not a limit on entries.
    	cacheTable = new Hashtable(CACHE_SIZE);
    }
    
    /**
     * Obtain an instance of the cache.
     *
     * @return the singleton cache instance.
     */
    public static Cache getInstance()
    {
        // Creation is guarded by initLock so concurrent first calls build a single instance.
        synchronized (initLock)
        {
            if (cache == null)
            {
                cache = new Cache();
            }
        }
        return cache;
    }
    
	/**
	 * Wipe out the cache and start afresh.
	 */    
    public void clear()
    {
    	synchronized(cacheTable) 
		{
    		// The table is emptied in place so every caller keeps locking the same instance.
    		cacheTable.clear();
    	}
    }

    /**
     * This is the maximum number of minutes allowed for the cache.
     * This number is set to 1 year in minutes.
     * 
     * @return The maximum number of minutes allowed.
     */
    public static int getMaxTimeout()
    {
    	// 60 × 24 × 365 = 525600 minutes.
    	return MINUTES_PER_YEAR;
    }
    
    /**
     * This method tells the thread which was running to stop running.
     * The thread exits after its current sleep and clears out the cache.
     */
    public void stopThread()
    {
    	setThreadSleepTime(0);
    }
    
    /**
     * Set the number of minutes a thread if it is created sleeps.
     * When this sleep time is more than 0, then there will always be a thread created
     * to clean out the objects that timed out.  If this is set to 0, then the thread
     * clears out the cache and stops, and nothing is served from the cache.
     *
     * @param the number of minutes a thread can sleep
     */
    public void setThreadSleepTime(int minutesSleepTime)
    {
        final String methodName = "setThreadSleepTime";
        
    	synchronized (threadSleepLock) {
    		if (minutesSleepTime > 0) {
        		// The interval is capped at one year, 525600 minutes.
        		if (minutesSleepTime > getMaxTimeout()) {
        			minutesSleepTime = getMaxTimeout();
        		}
    			threadSleepTime = minutesSleepTime;
    			// A thread is started when none exists or the previous one has exited; a running
    			// thread instead receives the new interval, applied after its current wait.
    			if (cacheThread == null || (!cacheThread.isAlive() && threadSleepTime > 0)) {
    				// if there is no current thread and we want to have a thread running,
    				// start it
    				cacheThread = new WCCacheThread(threadSleepTime);
    				cacheThread.setPriority(Thread.MIN_PRIORITY);
	               	cacheThread.start();
    			} else {
	               	if (cacheThread != null) {
	               		// if there is already a thread, update its sleep time
	               		cacheThread.setThreadSleepTime(threadSleepTime);
	               	}
    			}
        	} else {
        		// Zero or a negative interval stops cleaning; a running thread notices at the end
        		// of its current wait, then clears the cache and exits.
        		threadSleepTime = 0;
        		if (cacheThread != null && cacheThread.isAlive()) {
        			cacheThread.setThreadSleepTime(threadSleepTime);
        		}
        	}
		}
    }

    /**
     * Returns the current minutes that the thread is sleeping.
     * @return number of minutes that the thread is currently sleeping
     */
    public int getThreadSleepTime() 
    {
    	int retval = 0;
    	// Read under the same lock that guards writes in setThreadSleepTime.
    	synchronized (threadSleepLock) {
    		retval = threadSleepTime;
    	}
    	return retval;
    }
    
	/**
	 * This method will allow the user to set a time limit for every object
	 * before it gets timed out.  This is good for any cache object 
	 * unless the expiration period is overridden at the add.
	 *
     * @param the number of minutes objects can stay in the cache before they are timed out
	 */    
    public void setDefaultObjectExpirationPeriod(int objectExpirationPeriod)
    {
        final String methodName = "setObjectExpirationPeriod";
        
    	synchronized (threadSleepLock) {
    		// This condition holds only for exactly 0. A negative period falls through to the last
    		// branch and becomes the maximum, so -5 gives 525600 minutes.
    		if (objectExpirationPeriod <= 0 && objectExpirationPeriod >= 0) {
    			// a period of 0 means objects added with the default period are not cached
    			objectExpiration = 0;
    		} else if (objectExpirationPeriod <= getMaxTimeout() && objectExpirationPeriod >= 0) {
    			objectExpiration = objectExpirationPeriod;
    		} else {
    			objectExpiration = getMaxTimeout();
    		}
        }
    }

    /**
     * Returns the default expiration period for an object if it is not
     * set at the add command.
     *
     * @return number of minutes default for object to stay in the cache
     */
    public int getDefaultObjectExpirationPeriod() 
    {
    	int retval = 0;
    	synchronized (threadSleepLock) {
    		retval = objectExpiration;
    	}
    	return retval;
    }
    
    /**
     * dumps the cache and returns the string result of all the objects that were in cache,
     * the thread sleep time, and if the objects are not timed out yet etc.  This is used to
     * determine different behavior as to what should be clearing out the cache etc.
     */
    public String toString() 
    {
    	StringBuffer sb = new StringBuffer();
    	String lineSeparator = System.getProperty("line.separator");
    	
    	// The table is locked for the whole dump so the entries are listed as of one moment.
    	synchronized (cacheTable) {
    		sb.append("thread sleep duration: " + Integer.toString(getThreadSleepTime()));
    		sb.append(lineSeparator);
	        sb.append("dump cache: ");
	    	sb.append(lineSeparator);
	        Set keySet = cacheTable.keySet();
	        Iterator keys = keySet.iterator();
	        while (keys.hasNext()) {
	            String key = (String) keys.next();
	            WCCacheObject cacheObject = (WCCacheObject) cacheTable.get(key);
	            sb.append(cacheObject.toString());
	            sb.append("    ");
	            sb.append(lineSeparator);
	        }
	    }
    	return sb.toString();
    }
    
	/**
	 * This method will be called for adding an object to the cache.
	 * The current time stamp will be computed and the number of minutes
	 * of cache timeout are applied.  The number of minutes timeout is
	 * determined from the default object expiration period.
	 *
	 * @param key	The hashtable key to store the object.
	 * @param object	The actual object to store.
	 */         
    public boolean add(String key, Object object)
    {
		// add to cache using the default time out for the object to live in minutes
		return add(key, object, getDefaultObjectExpirationPeriod());
    }

	/**
	 * This method will be called for adding an object to the cache.
	 * The current time stamp will be computed and the number of minutes
	 * of cache timeout are applied.  The number of minutes timeout is
	 * determined for this specific object.  If the value from expiresInMinutes
	 * is less than zero, then the maximum timeout is used instead.
	 *
	 * A minute timeout value of zero means not to put the object in the cache
	 *
	 * @param key	The hashtable key to store the object.
	 * @param object	The actual object to store.
	 * @param expiresInMinutes		The minutes from right now that this object stays in the cache.
	 * @return boolean whether or not the object got added successfully.
	 */         
    public boolean add(String key, Object object, int expiresInMinutes)
    {
        boolean added = false;
        
        // Ensures the singleton, and so cacheTable, exists before it is locked.
        getInstance();
        
        // A negative period means the maximum of one year; a period of 0 skips the next block, so
        // the object is not stored.
        if (expiresInMinutes < 0) {
        	expiresInMinutes = getMaxTimeout();
        }
        
        if (expiresInMinutes > 0) {  
        	WCCacheObject cacheObject = new WCCacheObject(key, object, expiresInMinutes);
        	            
        	synchronized(cacheTable) {
            	// Entries are stored only while a cleaner thread exists; with no thread add
            	// returns false and nothing is cached.
            	if (cacheThread != null) {
		            cacheTable.put(key, cacheObject);
		        	added = true;
            	}
            }
        }
        return added;
    }
    

	/**
	 * Remove an object based on its hashtable key value from the cache.
	 *
	 * @param key		The hashtable key.
	 * @return boolean	Successful remove.
	 */    
    public boolean remove(String key)
    {
        boolean removed = false;
        
        getInstance();
        
        synchronized(cacheTable)
        {
            WCCacheObject cacheObject = cache.getCacheObject(key);
            
            // Returns true only when the key was present.
            if (cacheObject != null) {
                Object object = cacheTable.remove(key);
    
                if (object != null) {
                    removed = true;
                }
            }
        }
        
        return removed;
    }
    
	/**
	 * This method will get the cached object by hashtable key.
	 * Before returning the object, the timeout on the cache object is checked.
	 * Expired cache objects are removed from the cache and not returned.
	 * Also, if the thread is not active, don't return anything.  This is for better handling of
	 * if the cache will always be different and not be used at all.
	 *
	 * @return Object	The cached object and null if it is not found or if the object has expired.
	 */         
    public Object get(String key)
    {
        getInstance();
        
        Object object = null;
        
        // With a sleep time of 0 nothing is served even if entries remain in the table.
        if (getThreadSleepTime() == 0) {
        	// if thread sleep time is 0, nothing is served from the cache
        	return null;
        }
        synchronized(cacheTable)
        {
            WCCacheObject cacheObject = cache.getCacheObject(key);
            
            if (cacheObject != null) {
                if (cacheObject.isExpired()) {
                    // remove locks cacheTable again; Java monitors are reentrant, so the same
                    // thread takes the nested lock without blocking.
                    remove(key);
                } else {
                    object = cacheObject.getObject();
                }
            }
        }
        return object;
    }
    
    /**
     * Returns the cache cacheObject 
     *
     * @param key key to the object in the cache to get back.
     * @return WCCacheObject
     */
    private WCCacheObject getCacheObject(String key) 
    {
        WCCacheObject cacheObject = null;
        synchronized(cacheTable)
        {
            cacheObject = (WCCacheObject) cacheTable.get(key);
        }
        return cacheObject;
    }
    
    /**
     * Hide the elements of the object from the outside world.
     */
    private class WCCacheObject implements Serializable 
    {
    	private long expirationTimestamp = 0;
        /**
         * Only the expiration timestamp is serialized; the key and the object are transient.
         */
        private transient Object cacheObject;
        private transient String cacheObjectKey;
    	private static final long serialVersionUID = -6386255410114374495L;
 
    	private WCCacheObject() 
        {
        }

    	private WCCacheObject(String key, Object object, int expiresInMinutes) 
        {
            if (expiresInMinutes > Cache.getMaxTimeout()) {
               	expiresInMinutes = Cache.getMaxTimeout();
            }
            // The multiplication is done in long: a full year is 525600 × 60000 = 31,536,000,000
            // ms, beyond the int range.
            long expiresInMilli = (long) (expiresInMinutes * MILLISECONDS_PER_MINUTE);
            expirationTimestamp = (getTime() + expiresInMilli);

            cacheObjectKey = key;
            cacheObject = object;
        }    
        private long getTime() 
        {
            return Calendar.getInstance().getTime().getTime();
        }
        private boolean isExpired() 
        {
            // An entry is still valid at its exact expiration millisecond and expires after it.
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
    	public String toString() 
    	{
    		return "key " + getKey() + ", isExpired " + isExpired() + ", expiration " + (new Timestamp(getExpirationTimestamp())).toString();
    	}
    } 
    
    /**
     * only used to clean out objects if there is an infinte thread downtime (ie. interval is > 0).
     * In the case where there is no thread, the objects will not ever be in the cache because when
     * the user queries the cache and the thread is not running, there won't be an object for them to get 
     * 
     */
    private class WCCacheThread extends Thread  
    {	
    	int threadMinutesSleep = 0;
		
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
    	
        /**
         * this run goes in and checks if an object is expired and removes it from the hashtable.
         */
        public void run() 
        {
        	Object runLock = new Object();

        	// wait requires holding the monitor of runLock. Nothing notifies it, so each wait runs
        	// its full interval and a changed sleep time takes effect only on the next pass.
        	synchronized (runLock) {
	        	try {
	        		while (true) {
            			synchronized(cacheTable) {
			            	Set keySet = cacheTable.keySet();
			            	Iterator keys = keySet.iterator();
			            	while (keys.hasNext()) {
			                    String key = (String) keys.next();
				            	WCCacheObject cacheObject = cache.getCacheObject(key);
				            	if (cacheObject.isExpired() == true) {
				                    // Removal goes through the iterator, as removing from
				                    // cacheTable directly during iteration would break the
				                    // iteration.
				                    keys.remove();
				                 }
			                 }
		            	 }
            			// if the sleep time is not greater than 0 (no thread),
            			// then mark that there is no thread so no objects will be put into
            			// the cache at all
	            		int sleepTime = cacheThread.getThreadSleepTime();
	            		if (sleepTime > 0) {
		           			runLock.wait(sleepTime * MILLISECONDS_PER_MINUTE);
	            		} else {
	            			// A sleep time of 0 or less empties the cache and, unless a positive
	            			// sleep time arrived meanwhile, drops the thread reference so the next
	            			// positive setThreadSleepTime starts a new thread, and ends the loop.
	            			clear();
	            			synchronized (threadSleepLock) {
	            				if (cacheThread.getThreadSleepTime() <= 0) {
	            					cacheThread = null;
	            					break;
	            				}
	            			}
	            		}
	            	}
	        	} catch (ConcurrentModificationException cme) {
	        	} catch (Exception e) {
	            }
	        	synchronized (threadSleepLock) {
	        		if (cacheThread == this) {
	        			cacheThread = null;
	        		}
	        	}
        	}
        }
    }

}
