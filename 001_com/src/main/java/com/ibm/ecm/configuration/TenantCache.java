package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Tenant cache implementation. Expired entries are removed by a background cleanup thread.
 */
public class TenantCache implements  CacheInterface, Serializable{
	/**
	 * All state is static, so every instance shares one table, one cleanup thread and one pair of
	 * settings.
	 */
	private static transient Hashtable cacheTable = null;
	private static transient WCCacheThread cacheThread = null;
	private static transient Object threadSleepLock = new Object();
	private static int threadSleepTime = 0;	// in minutes
	private static int objectExpiration = 0; // in minutes
	
	/**
	 * The expiry arithmetic is long because this constant is long. One year is 525600 minutes,
	 * which is 31,536,000,000 ms. That is beyond int range.
	 */
	private static final long MILLISECONDS_PER_MINUTE = 60*1000L;
	private static final int MINUTES_PER_YEAR  = 365*24*60;
	private static final int CACHE_SIZE = 500; // 500 objects
	
	private static final long serialVersionUID = -6677411056110525860L;
	
	/**
	 * Each construction replaces the shared table and drops entries added through earlier
	 * instances.
	 */
	protected TenantCache() {
		cacheTable = new Hashtable(CACHE_SIZE);
	}
	
	/**
	 * Empty the cache table.
	 */
	public void clear() {
		// Empties the shared table in place while holding its lock.
		synchronized (cacheTable) {
			cacheTable.clear();
		}		
	}
	
	/**
	 * Get the max time out in minutes
	 * @return maximum timeout
	 */
	public static int getMaxTimeout() {
		return MINUTES_PER_YEAR;
	}
	
	/**
	 * Stop the thread(s) in this cache.
	 */
	public void stopThread() {
		// A zero sleep time tells the thread to clear the table and exit. From then on get()
		// returns null.
		setThreadSleepTime(0);
	}
	
	/**
	 * Sets the thread's sleep time between cleanup processing of its cache table. 
	 * The smallest time it can sleep is 1 minute.  The minimum object expiration
	 * time is also 1 minute.
	 * @param minutesSleepTime sleep time between cache cleanup processing
	 */
	public void setThreadSleepTime(int minutesSleepTime) {
		String methodName = "setThreadSleepTime";
				
		synchronized(threadSleepLock) {
			// Positive values are capped at one year (525600 minutes). Zero or negative values go
			// to the stop branch.
			if (minutesSleepTime > 0) {
				if (minutesSleepTime > getMaxTimeout()) {
					minutesSleepTime = getMaxTimeout();
				}
				
				threadSleepTime = minutesSleepTime;
				
				// A new thread is started only when none exists or the previous one has died. A
				// live thread just takes the new interval below.
				if ((cacheThread == null) || ((cacheThread.isAlive() == false) && (threadSleepTime > 0))) {
					cacheThread = new WCCacheThread(threadSleepTime);
					cacheThread.setPriority(Thread.MIN_PRIORITY);
					cacheThread.start();				}				
				if (cacheThread != null) {
					// Set new time to sleep
					cacheThread.setThreadSleepTime(threadSleepTime);
				}						
			} else {
				// TODO right now this method will stop the cache from doing any
				//   sort of caching, so setObjectExpirationPeriod is pointless 
				//   after this method has been called with a zero
				threadSleepTime = 0;
				if ((cacheThread != null) && (cacheThread.isAlive() == true)) {
					// Tell thread to exit after its current wait
					cacheThread.setThreadSleepTime(threadSleepTime);					
				}
			}
		}
	}
	
	/**
	 * Get the thread's sleep time between its cleanup processing of its cache
	 * @return thread sleep time
	 */
	public int getThreadSleepTime() {
		int retval = 0;
		
		synchronized(threadSleepLock) {
			retval = threadSleepTime;
		}
		
		return retval;
	}

	public void setDefaultObjectExpirationPeriod(int objectExpirationPeriod) {
		String methodName = "setObjectExpirationPeriod";
		
		
		synchronized(threadSleepLock) {
			// This condition holds only for 0. Values 1..525600 are kept as given. Negative values
			// and values above the cap become 525600; for example, -5 gives 525600.
			if((objectExpirationPeriod <= 0) && (objectExpirationPeriod >= 0))
			{
				objectExpiration = 0;
			}
			else if((objectExpirationPeriod <= getMaxTimeout()) && (objectExpirationPeriod >= 0))
			{
				objectExpiration = objectExpirationPeriod;
			}
			else
			{
				objectExpiration = getMaxTimeout();
			}
		}
	}
	
	public int getDefaultObjectExpirationPeriod() {
		int retval = 0;
		
		synchronized( threadSleepLock ) {
			retval = objectExpiration;
		}
		
		return retval;
	}
	
	/**
	 * Dump the content of the cache of WCCacheObject. 
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		String lineSeparator = System.getProperty("line.separator"); 

		synchronized(cacheTable) {
			sb.append("thread sleep duration: " +  getThreadSleepTime());
			sb.append(lineSeparator);
			sb.append("dump cache: ");
			sb.append(lineSeparator);

			Set keySet = cacheTable.keySet();
			Iterator keys = keySet.iterator();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				WCCacheObject cacheObject = (WCCacheObject)cacheTable.get(key);
				sb.append(cacheObject.toString());
				sb.append("    ");
				sb.append(lineSeparator);
			}
		}
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.CacheInterface#add(java.lang.String, java.lang.Object)
	 */
	public boolean add(String key, Object object) {
	    
		// The default period starts at 0, so this stores nothing until a positive default is set.
		return add(key, object, getDefaultObjectExpirationPeriod());		
	}
	
	/**
	 * Add an object to the cache table. 
	 * 
	 * @param key unique key to match on for fetch calls
	 * @param object the object to store 
	 * @param expiresInMinutes minutes to keep the object before it expires 
	 * @return True if the object got added to the cache table
	 */
	public boolean add(String key, Object object, int expiresInMinutes) {
		boolean added = false;		

		// A negative expiry means one year. Zero means the object is not stored, and the method
		// returns false.
		if (expiresInMinutes < 0) {
			expiresInMinutes = getMaxTimeout();
		}
		
		if (expiresInMinutes > 0) {
			WCCacheObject cacheObject = new WCCacheObject(key, object, expiresInMinutes);
			
			synchronized(cacheTable) {
				// Nothing is stored until setThreadSleepTime has created a thread. A repeated key
				// replaces the earlier entry.
				if (cacheThread != null) {
					cacheTable.put(key, cacheObject);
					added = true;
				}
			}
		}
		
		return added;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.CacheInterface#remove(java.lang.String)
	 */
	public boolean remove(String key) {
		
		boolean removed = false;
		
		synchronized(cacheTable) {
			WCCacheObject cacheObject = getCacheObject(key);

			if (cacheObject != null) {
				Object object = cacheTable.remove(key);
				if (object != null) {
					removed = true;
				}
			}
		}
		
		return removed;		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.CacheInterface#get(java.lang.String)
	 */
	public Object get(String key) {
		Object object = null;
		
		// If the thread that "cleans up" the cache is not active, then data 
		//   in the cache is no good.  Don't return anything.
		if (getThreadSleepTime() == 0) {
			return null;
		}
		
		synchronized(cacheTable) {
			WCCacheObject cacheObject = getCacheObject(key);
			if (cacheObject != null) {
				if (cacheObject.isExpired()) {
					// Expired entries are dropped lazily on read as well. remove() re-enters this
					// table's monitor, which Java allows for the same thread.
					remove(key);
				} else {
					// TODO if the object calls set upon this object, will that change the
					//  object in cacheTable hash table too (if so, then it would have to
					//  be changed back to "immutable")
					object = cacheObject.getObject();				
				}
			}
		}

		return object;
	}
	
	/**
	 * Get an iterator over the keys of the cache table.
	 */
	public Iterator getKeys() {
	
		// The iterator is over the live key set and is fail-fast. Changing the table while
		// iterating throws ConcurrentModificationException.
		Iterator theIterator = null;
				
		synchronized(cacheTable) {
			Set keySet = cacheTable.keySet();
			if (keySet != null) {
				theIterator = keySet.iterator();
			}
		}
		
		return theIterator;	
	}	
	
	/**
	 * Determine whether the cache table is empty.
	 */
	public boolean isEmpty() {
	
		boolean isEmpty;
		
		synchronized(cacheTable) {
			isEmpty = cacheTable.isEmpty();
		}
		
		return isEmpty;		
	}
	 
	private WCCacheObject getCacheObject(String key) {		
		WCCacheObject cacheObject = null;
		
		synchronized(cacheTable) {
			cacheObject = (WCCacheObject)cacheTable.get(key);		
		}
		
		return cacheObject;
	}
		
	/**
	 * Cache object which will contain an object, 
	 * the key of the object, and when the object expires. 
	 *
	 */
	private class WCCacheObject implements Serializable {
		private long expirationTimestamp = 0;
		/**
		 * Only the expiration timestamp is serialized. The key and the cached object are
		 * transient.
		 */
		private transient Object cacheObject; // object being cached
		private transient String cacheObjectKey;
		
		private static final long serialVersionUID = -6386255410114374495L;
		
		private WCCacheObject() {
		}
		
		private WCCacheObject (String key, Object object, int expiresInMinutes) {
			// The cap is applied again here because add() passes positive values through
			// unchanged.
			if (expiresInMinutes > getMaxTimeout()) {
				expiresInMinutes = getMaxTimeout();
			}
			
			long expiresInMilli = expiresInMinutes*MILLISECONDS_PER_MINUTE;
			this.expirationTimestamp = getTime() + expiresInMilli;
			this.cacheObjectKey = key;
			this.cacheObject = object;
		}
		
		/**
		 * Get the current time in milliseconds.
		 */
		private long getTime() {
			return Calendar.getInstance().getTime().getTime();
		}
		
		/**
		 * Determine whether or not this cache object has expired or not.  
		 * @return true if the cache object has expired.
		 */
		private boolean isExpired() {
			// An entry stays valid through its exact expiration millisecond. It counts as expired
			// only strictly after it.
			return getTime() > getExpirationTimestamp();
		}
		
		/**
		 * Get the expiration time in milliseconds
		 * @return expiration time in milliseconds
		 */
		private long getExpirationTimestamp() {
			return this.expirationTimestamp;
		}
		
		/**
		 * Get the object being cached. 
		 * @return object being cached which can be null
		 */
		private Object getObject() {
			return this.cacheObject;
		}
		
		/**
		 * Get the key for the object being cached. 
		 */
		private String getKey() {
			return this.cacheObjectKey;
		}
		
		/**
		 * Convert the cached object into a string. 
		 */
		public String toString() {
			return "key "+this.getKey() + 
					", isExpired " + this.isExpired() + 
					", expiration "+ new Timestamp(this.getExpirationTimestamp()).toString();
		}

	};
		
	/**
	 * This thread will "clean up" the cache by removing any cache objects
	 * within this cache table which are expired.  The thread's sleep time
	 * should not be 1/2 the time of the object's expirations. 
	 *
	 */
	private class WCCacheThread extends Thread {
		volatile int threadMinutesSleep = 0;
		
		/**
		 * Constructor. Thread sleep time is 0 minutes.
		 */
		private WCCacheThread() {
			threadMinutesSleep = 0;
		}
				
		/**
		 * Constructor
		 * @param minutesSleepTime thread's time to sleep between cleanup processing.  
		 */
		private WCCacheThread(int minutesSleepTime) {
			threadMinutesSleep = minutesSleepTime;
		}
			
		/**
		 * Set the new thread sleep time.
		 * @param minutesSleepTime thread sleep time before it does its cleanup processing. 
		 */
		public void setThreadSleepTime(int minutesSleepTime) {
			threadMinutesSleep = minutesSleepTime;
		}
		
		/**
		 * Get the thread sleep time.
		 * @return thread's sleep time
		 */
		public int getThreadSleepTime() {
			return threadMinutesSleep;
		}
		
		/**
		 * The implementation of the thread's runnable aspect.
		 * It will clean out any cache objects which are expired and
		 * stop itself once its sleep time has been set to zero. 
		 */
		public void run() {
			Object runLock = new Object();
			
			synchronized(runLock) {
				try {
					while (true) {
						synchronized(cacheTable) {
							// Holds the table lock for the whole sweep, so add, get and remove
							// wait until it ends.
							Set keySet = cacheTable.keySet();
							Iterator keys = keySet.iterator();
				
							while (keys.hasNext()) {
								String key = (String) keys.next();
								WCCacheObject cacheObject = getCacheObject(key);
								// getCacheObject re-enters the same monitor. keys.remove() deletes
								// from the table itself.
								if (cacheObject.isExpired()) {
									// Remove through the iterator so the iteration can continue
									keys.remove();
								}
							}
						}
														
						// Wait if the new sleep time > 0
						int sleepTime = cacheThread.getThreadSleepTime();
						if (sleepTime > 0) {
							// Wait before the next cleanup pass
							runLock.wait(sleepTime*MILLISECONDS_PER_MINUTE);
						} else {
							// A zero sleep time ends the thread. The table is emptied first.
							clear();
							break;
						}
					}
					
					// The thread is no longer accessing its cache entries
					cacheThread = null;				
				} catch (java.util.ConcurrentModificationException cme) {
				} catch (Exception ex) {
				} finally {
					if (cacheThread == this) {
						cacheThread = null;
					}
				}
			}
		}
	};
	 
};
