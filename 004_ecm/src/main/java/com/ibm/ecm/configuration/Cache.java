package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide cache. The table, worker thread and settings are static, so every instance shares
 * them. Keys map to WCCacheObject wrappers that carry an absolute expiry time.
 */
public class Cache implements Serializable, CacheInterface
{
	//cache's hashtable
	private static transient Hashtable cacheTable = null;
	
	//wcm cache instance
	private static transient Cache cache = null;
	
	//object used for synchronization
	private static transient Object initLock = new Object();
	
	//debug trace
	private static transient boolean _debug = true ;
    
	//cache's thread used to empty out cache's hashtable
	private static transient WCCacheThread cacheThread = null;
	
	// synchronization lock for the thread (in setThreadSleepTime)
	private static transient Object threadSleepLock = new Object();
	
	// how much time in minutes, the cache thread should sleep
    // when sleepTime is set to 0, thread will "kill" itself
	private static int threadSleepTime = 0;
        
    // default expiration period in minutes of objects added to the cache
    private static int objectExpiration = 0;

	// used for converting minutes into milliseconds
	private static final long MILLISECONDS_PER_MINUTE = 60000;
    
    // MINUTES_PER_HOUR * ||HOURS_PER_DAY * DAYS_PER_YEAR|| 60 * ||24 * 365|| = 525600
    private static final int MINUTES_PER_YEAR = 525600;

    /** This ensures same serialized form between product releases. */
    private static final long serialVersionUID = -6677411056110525860L;

	/**
	 * private constructor since this bean has to be a singleton, this bean cannot be used to save any state information.
	 */
	private Cache()
	{
		// Each construction replaces the shared table. getInstance runs this only once, and until
		// then cacheTable is null.
		cacheTable = new Hashtable();
	}
	
	/**
	 * return the singleton instance of this bean.
	 * 
     * @return Cache The Cache instance.
     */
    public static Cache getInstance() 
    {
		// Locks on a separate object because cacheTable may still be null here and cannot serve as
		// the monitor.
		synchronized(initLock)
		{
			if (cache == null)
			{
				cache = new Cache();
			}
		}

		return cache;
	}
    
  	/**
   	 * gets rid of everything from the cache
   	 */
  	public void clear() 
    {
   		synchronized(cacheTable)
      	{
			// Empties the table in place, so every caller keeps locking the same instance.
			cacheTable.clear();
		}
  	}
    
	/**
   	 * get max allowed time in minutes that the cache thread should sleep for or that objects should "live"
   	 * for in the cache      
   	 * 
   	 * @return the max allowed timeout
   	 */
  	static public int getMaxTimeout()
  	{
    	return MINUTES_PER_YEAR;
 	}
 
 	/**
   	 * stops the thread that makes sure objects in cache that have expired are
   	 * removed from the cache.
   	 * 
   	 * the following stops the cache's thread
   	 */
  	public void stopThread() 
  	{
  		// no need for synchronization here, calling synchronized function
      	setThreadSleepTime(0);
  	}

  	/**
   	 * sets the length of time in minutes that the cache thread should "sleep" for.
   	 * 
   	 * @param minutesSleepTime a time in minutes that thread should sleep for.
   	 * e.g. if minutesSleepTime passed in is 5, thread will sleep for 5 minutes at a time.  if
   	 * minutesSleepTime is set to 0, cache's thread will stop running.
   	 */
  	public void setThreadSleepTime(int minutesSleepTime) 
  	{
    	String methodName = "setThreadSleepTime";
        
    	synchronized(Cache.threadSleepLock)
    	{
      		if (minutesSleepTime > 0)
      		{
				// Clamps to one year of minutes. For example, 600000 becomes 525600.
				if (minutesSleepTime>getMaxTimeout())
				{
		  			minutesSleepTime = getMaxTimeout();
				}

				threadSleepTime = minutesSleepTime;
	
                        // Starts a new worker only when none exists or the previous one has ended.
                        // A live worker is handed the new interval below, and its loop reads it
                        // after the current wait.
                        if (cacheThread==null || (!cacheThread.isAlive() && threadSleepTime > 0))
                        {
                            cacheThread = new WCCacheThread(threadSleepTime);
                            
                            // think of it as "cleanup" thread, set its priority down to minimum (highest is 10)
                            // since we don't want this thread stealing processing away from more serious threads
                            cacheThread.setPriority(Thread.MIN_PRIORITY);
                            // Once this runs, cacheThread is non-null, which is the condition
                            // add() checks before storing anything.
                            cacheThread.start();
                        }
	              else
                        {
                            if (cacheThread!=null)
                            {
                                cacheThread.setThreadSleepTime(threadSleepTime);
                            }
                        } 
	      }
	      else
	      {
				// Zero, and any negative value, means stop.
				threadSleepTime = 0;
				// The running worker reads this zero after its next sweep, leaves its loop,
				// empties the table and sets cacheThread back to null.
				if (cacheThread != null && cacheThread.isAlive())  
				{
		  			cacheThread.setThreadSleepTime(threadSleepTime);
				}
	      }
        }
  	}

  	/**
   	 * gets the time in minutes that cache's thread is sleepping for.
   	 * 
   	 * @return an int that represents the length in time in minutes that the cache's
   	 * thread is sleeping for.  If return 0, then cache's thread will kill itself
   	 * and cache will stop working.
   	 */
  	public int getThreadSleepTime()
  	{
     	int retval = 0;

     	synchronized(Cache.threadSleepLock)
     	{
       		retval = threadSleepTime;
     	}
     
        return retval; 
  	}

 	/**
   	 * sets the time period in minutes that objects added to the cache are allowed to "live" for in 
   	 * the cache.  in other words, how old must an object added to the cache be before it is removed.
   	 * 
   	 * @param objectExpirationPeriod a time in minutes that represents how old must object's that are being added
   	 * to the cache are before they are removed from the cahce.
   	 * e.g. if expirationPeriod passed in int is 5, objects will be "cleaned up" when they are older than
   	 * 5 minutes. if expirationPeriod is set to 0, objects added with the default period are not cached.
   	 */
  	public void setDefaultObjectExpirationPeriod(int objectExpirationPeriod) 
  	{
    	String methodName = "setObjectExpirationPeriod";
		
    	// Shares the sleep-time lock, so the interval and expiration settings are read and written
    	// under one monitor.
    	synchronized(Cache.threadSleepLock)
    	{
      		// True only for exactly 0, which disables default caching: add() stores nothing when
      		// the period is 0.
      		if (objectExpirationPeriod <= 0 && objectExpirationPeriod >= 0)
      		{
                            //allow object expiration times of 0
                            objectExpiration = 0;
    		}
            else 
            {
                // Values above the maximum, and negative values, both become the one-year maximum.
                if (objectExpirationPeriod <= getMaxTimeout() && objectExpirationPeriod >= 0)
	            {
	              objectExpiration = objectExpirationPeriod;
	            }
	            else
	            {
	                objectExpiration = getMaxTimeout();
	            }
            }	
        }
  	}

  	/**
   	 * gets the time period in minutes that objects added to the cache are alowed to "live" for in 
   	 * the cache.  in other words, how old must an object added to the cache be before it is removed.
   	 * 
   	 * @return an int that represents the length in time in minutes that the objects can stay in the 
   	 * cache before they are "evicted".
   	 */
  	public int getDefaultObjectExpirationPeriod()
  	{
     	int retval = 0;

     	synchronized(Cache.threadSleepLock)
     	{
       		retval = objectExpiration;
     	}
     
        return retval; 
  	}
        
  	/**
   	 * create an easy to read string from the content of this cache
   	 * 
   	 * @return a string containting information about the cache's content
   	 */
   	public String toString()
   	{
      	StringBuffer sb = new StringBuffer();
      
      	String lineSeparator = System.getProperty("line.separator");

      	// cache table needs to synched so that someone doesn't add/remove things from it
      	synchronized(Cache.cacheTable)
      	{
			sb.append("thread sleep duration: " + this.getThreadSleepTime());
			sb.append(lineSeparator);

			sb.append("dump cache: ");
			sb.append(lineSeparator);
        	
			Set keySet = Cache.cacheTable.keySet();
        	
			Iterator keys = keySet.iterator();

			while( keys.hasNext() )
	    	{
				// Keys are always Strings, because add() accepts only String keys.
				String key = (String)keys.next();

              			WCCacheObject cacheObject = (WCCacheObject)Cache.cacheTable.get(key);
			    		
        		sb.append( cacheObject.toString() );		
			    	sb.append( "    ");
				sb.append(lineSeparator);
			}
		}
      
      	return sb.toString();
   	}
     
  	/**
   	 * add an object in to the cache
   	 * 
   	 * @param key a string that will be the key associated with the object to be added
   	 * Object a java Object
   	 * 
   	 * note: the containing class should set the time that the object is allowed to "live"
   	 * in the caceh
   	 */
  	public boolean add(String key, Object object)
  	{
  		// With a default period of 0 this stores nothing and returns false.
  		return add(key, object, getDefaultObjectExpirationPeriod());
  	}
  	
  	/**
   	 * add an object in to the cache
   	 * 
   	 * @param key a string to associate with an object being added into the cache
   	 * @param Object an object
   	 * @param expiresInMinutes a time in minutes that the object will "live" in the  
   	 * cache
   	 * 
   	 * @return a boolean, true if the object was added
   	 */
  	public boolean add(String key, Object object, int expiresInMinutes) 
  	{	
    	boolean added = false;
    
    	// need to make sure cache has been retrieved
   		Cache cache = Cache.getInstance();

		//need to make absolutely sure that objects are not expired when placed in the cache
	 	if (expiresInMinutes<0)
      	{				
	    	// Negative periods become the one-year maximum, so a negative value never creates an
	    	// entry that is already expired.
	    	expiresInMinutes = Cache.getMaxTimeout();
		}
		
      	// Zero means "do not cache", and the method returns false.
      	if (expiresInMinutes>0)
        {
			WCCacheObject cacheObject = new WCCacheObject(key, object, expiresInMinutes);

	 		// Entries are refused unless the worker has been started through setThreadSleepTime
	 		// with a positive value. Before that, add() always returns false.
	 		synchronized(Cache.cacheTable)
	 		{
	   			// only add while the cache thread exists
	   			if (Cache.cacheThread!=null)
				{
	   				// An existing entry under the same key is replaced, and its expiry is reset.
	   				Cache.cacheTable.put(key, cacheObject);
	   				added = true;
				}
	 		}
	 		
		}

    	return added;
  	}

  	/**
   	 * remove object from the cache
   	 * 
   	 * @param key the assoicated object's key to remove from cache
   	 * 
   	 * @return a boolean, true if the object was removed
   	 */
  	public boolean remove(String key)
  	{
    	Object object = null;        
    	boolean removed = false;

    	// need to make sure cache has been retrieved
    	Cache cache = Cache.getInstance();

		// getCacheObject locks the same table again. Java monitors are reentrant, so this nested
		// lock does not block.
		synchronized(Cache.cacheTable)
    	{        
  			WCCacheObject cacheObject = getCacheObject(key);

  			if (cacheObject!=null)
      		{         
		    	// Hashtable.remove returns the old value, which confirms that something was
		    	// actually removed.
		    	object = Cache.cacheTable.remove(key);
 				
				if (object!=null)
				{
		      		removed = true; 
				}
			}
		}

        return removed;
	}

  	/**
   	 * get a cached object from the cache
   	 * 
   	 * @param key the associated object's key to get from the cache
   	 * 
   	 * @return the requested object
   	 */
  	public Object get(String key)
  	{
     	// need to make sure cache has been retrieved
		Cache cache = Cache.getInstance();

		Object object = null;

    	// don't do anything when the cache thread sleep time is 0
    	// return a null right here
    	if (getThreadSleepTime()==0)
		{
      		// While the sleep time is 0, every lookup misses, even if entries are still in the
      		// table.
      		return null;
		}   
        
	
		synchronized(Cache.cacheTable)
	    {
   			// Expired entries are removed on read, so a stale value is never returned, even
   			// between worker sweeps.
   			WCCacheObject cacheObject = getCacheObject(key);

   			if (cacheObject != null)
      		{
				//has the object expired?
				if ((cacheObject != null) && (cacheObject.isExpired()))
	  			{
	     			//Do not keep the object lying around
   		    		remove(key);
	 			}
	 			else
	 			{
	       			//object hasn't expired yet
					object = cacheObject.getObject();
	 			} 
			}
		}
	
      
      	return object;
   	}

   	/**
   	 * This method takes a key and returns the associated CacheObject
   	 * 
   	 * @param key the assoicated object's key to get from the cache
   	 * 
   	 * @return a CacheObject
   	 */  
    
  	private WCCacheObject getCacheObject(String key)
  	{      
    	WCCacheObject cacheObject = null; 

    	synchronized(Cache.cacheTable)
    	{
      		cacheObject = (WCCacheObject)Cache.cacheTable.get(key);
		}          

		return cacheObject;
   	}


  	/**
   	 * This inner, WCCacheObject, stores the expiration time stamp, the actual cache 
   	 * object, and a method to determine if a cache object has expired.
   	 */
	private class WCCacheObject implements Serializable
	{            
		private long expirationTimestamp = 0;
		/**
		 * Transient, so a serialized wrapper keeps only its expiry time, not the cached value or
		 * key.
		 */
		private transient Object cacheObject = null;
    	private transient String cacheObjectKey = null;

    	/** This ensures same serialized form between product releases. */
    	private static final long serialVersionUID = -6386255410114374495L;

		// make this private to disallow the use of the default constructor
		private WCCacheObject()
		{
		}
        
		/**
   		 * construct a WCCacheObject that will be placed in to a cache's hashtable
   		 * 
   		 * @param key a key to associate the WCCacheObject being created with
   		 * @param object an object to be cached
   		 * @param expiresInMinutes a positive number that represents how many minutes this 
   		 * object should stay in the cache before it is removed.
   		 */
		private WCCacheObject(String key, Object object, int expiresInMinutes)
		{
	    	// Clamps to one year, then converts to milliseconds. The int is promoted to long
	    	// before multiplying, so the one-year maximum gives 525600 * 60000 = 31,536,000,000 ms
	    	// without overflow. For example, 5 minutes gives now + 300000.
	    	if (expiresInMinutes>Cache.getMaxTimeout())
	      	{
				expiresInMinutes = Cache.getMaxTimeout();
	      	}

	    	//convert minutes to milli
	    	long expiresInMilli = expiresInMinutes * MILLISECONDS_PER_MINUTE;
            
            //get the time now (in milli) and add this to expiresInMilli
	    	this.expirationTimestamp = this.getTime() + expiresInMilli; 

            //set the WCCacheObject's key
	    	this.cacheObjectKey = key;

	    	//set the WCCacheObject's object being cached
	    	this.cacheObject = object;
		}
        
		/**
   		 * get current time
   		 * 
   		 * @return a long representing the time
   		 */
		private long getTime()
		{
	    	return (Calendar.getInstance().getTime()).getTime(); 
		} 
        
		/**
   		 * check whether the object has expired
   		 * 
   		 * @return true if the expiration time has passed
   		 */
		private boolean isExpired()
		{
	    	// Strictly greater, so an entry is still valid at exactly its expiration millisecond.
	    	return (this.getTime() > this.getExpirationTimestamp()); 
		}

		/**
   		 * get expiration time
   		 * 
   		 * @return a long representing the expiration time
   		 */
		private long getExpirationTimestamp()
		{
	    	return this.expirationTimestamp;
		}

		/**
   		 * get cache object
   		 * 
   		 * @return an object
   		 */
		private Object getObject()
		{
	    	return this.cacheObject;
		}

		/**
   		 * get cache object's key (string)
   		 * 
   		 * @return a string
   		 */
		private String getKey()
		{
	    	return this.cacheObjectKey;
		}

        /**
   		 * create an easy to read string from the content of this cacheObject
   		 * 
   		 * @return a string containting information about the cache's content
   		 */
		public String toString()
		{
	    	StringBuffer sb = new StringBuffer();

	    	sb.append("key ");
	    	sb.append(this.getKey());
	    	sb.append(", ");
	    	sb.append("isExpired ");
	    	sb.append(this.isExpired());
	    	sb.append(", ");
	    	sb.append("expiration ");
	    	// Formats the epoch-millisecond expiry as a readable timestamp.
	    	sb.append((new Timestamp(this.getExpirationTimestamp()).toString()));

	    	return sb.toString();
		}
	}

  	/**
   	 * private inner thread used to "cleanup" the cache's hashtable by removing expired objects from 
   	 * the hashtable
   	 */      
  	private class WCCacheThread extends Thread
  	{
    	// time in minutes that thread should sleep for
    	int threadMinutesSleep = 0;

    	// default constructor
    	private WCCacheThread()
    	{
      		super();
     		threadMinutesSleep = 0;
    	}
    
    	// construcor that takes in an int that represents minutes
    	private WCCacheThread(int minutesSleepTime)
    	{
     		super();
      		threadMinutesSleep = minutesSleepTime;
    	}  

    	// set the length of time in minutes to "sleep" for
    	public void setThreadSleepTime(int minutesSleepTime)
    	{
      		this.threadMinutesSleep = minutesSleepTime;
    	}

    	// get the length of time in minutes to "sleep" for
    	public int getThreadSleepTime()
    	{
      		return this.threadMinutesSleep;
    	}

    	// overriding run method
    	public void run()
    	{
      		Object runLock = new Object();

      		synchronized (runLock)
      		{
	  			try
	  			{
	      			while(true)
	      			{            
								synchronized (Cache.cacheTable)
								{
    								// Holds the table lock for the whole sweep, so add, get and
    								// remove wait until the scan finishes.
    								Set keySet = Cache.cacheTable.keySet();
									Iterator keys = keySet.iterator();

									while( keys.hasNext() )
									{
										String key = (String)keys.next();

						  				// The worker runs only after setThreadSleepTime, which
						  				// calls getInstance first, so the static cache field is
						  				// already set here.
						  				WCCacheObject cacheObject = cache.getCacheObject(key);

					  					if (cacheObject.isExpired())
					    				{
					       					// remove through the iterator so the iteration stays valid
					       					keys.remove();
					    				}
									}
								}

								int sleepTime = Cache.cacheThread.getThreadSleepTime();

								if (sleepTime<=0)
								{                        
								    // Only a sleep time of 0 or less reaches this point. The table
								    // is emptied and, unless a positive sleep time arrived
								    // meanwhile, cacheThread is set to null and the loop ends, so
								    // add() refuses entries from then on.
								    //clear the Cache table to reduce memory load
								    clear();
								    synchronized(Cache.threadSleepLock)
								    {
								        if (Cache.cacheThread.getThreadSleepTime() <= 0)
								        {
								            // setting the thread to null
								            Cache.cacheThread = null;
								            break;
								        }
								    }
								}
								else
								{
						  			runLock.wait(sleepTime * MILLISECONDS_PER_MINUTE);
								}
       						}
	   	 				}
	   	 				catch(ConcurrentModificationException cme)
	   	 				{
						}
						catch(Exception e)
						{
						}
						// A thread that ends through an exception drops the reference too, so the
						// next positive setThreadSleepTime starts a new one.
						synchronized(Cache.threadSleepLock)
						{
							if (Cache.cacheThread == this)
							{
								Cache.cacheThread = null;
							}
						}
      				}
    	}
  	}
}
