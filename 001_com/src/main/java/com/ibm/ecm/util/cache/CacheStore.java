package com.ibm.ecm.util.cache;

import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generic cache object store.
 * 
 * Keeps values in a {@link #MAXIMUM_CACHE_SIZE} cache and handles expiry of
 * objects.
 * 
 */
class CacheStore<T> {
	private static final int MAXIMUM_CACHE_SIZE = 500;
	private static final long MINIMUM_CHECK_TIME = 1000;
	
	private final Map<String, CacheObject<T>> cache;
	private final long checkTime;
	private final long expiryTime;
	private ExpiryThread expiryThread;

	/**
	 * Constructor
	 * 
	 * @param expiryTime
	 *            the expiry time for objects in the cache
	 */
	CacheStore(long expiryTime) {
		this(expiryTime, MAXIMUM_CACHE_SIZE);
	}
	
	/**
	 * Constructor
	 * 
	 * @param expiryTime
	 *            the expiry time for objects in the cache
	 * @param maxCacheSize
	 *            the maximum number of objects in the cache
	 */
	CacheStore(long expiryTime, int maxCacheSize) {
		// Larger sizes are capped at 500; smaller sizes are kept as given.
		if(maxCacheSize > MAXIMUM_CACHE_SIZE) {
			maxCacheSize = MAXIMUM_CACHE_SIZE;
		}
		// Collections.synchronizedMap locks on the map itself. That is why the synchronized(cache)
		// blocks below share one lock with the map's own methods.
		this.cache = Collections.synchronizedMap(new CacheMap<String, CacheObject<T>>(maxCacheSize));
		this.expiryTime = expiryTime;
		// The sweep interval is a quarter of the expiry, at least one second. For example, 60000
		// ms gives 15000 ms, and 2000 ms gives 500, raised to 1000.
		long checkTime = expiryTime / 4;
		if(checkTime < MINIMUM_CHECK_TIME) {
			checkTime = MINIMUM_CHECK_TIME;
		}
		this.checkTime = checkTime;
	}

	/**
	 * Clear and kill the cache expiry thread if needed
	 */
	void clear() {
		if (expiryThread != null) {
			expiryThread.interrupt();
		}

		cache.clear();
	}

	/**
	 * Add a new item to cache with default cache timeout time
	 * 
	 * @param key
	 *            the key
	 * @param object
	 *            the object
	 * @return true if added to cache successfully
	 */
	boolean add(String key, T object) {
		return add(key, object, expiryTime);
	}

	/**
	 * Add a new item to cache with a custom cache timeout time
	 * 
	 * @param key
	 *            the key
	 * @param object
	 *            the object
	 * @param expiryTime
	 *            the expiry time
	 * @return true if added to cache successfully
	 */
	boolean add(String key, T object, long expiryTime) {
		// Negative expiry is treated as 0. Zero stores nothing and returns false.
		if (expiryTime < 0) {
			expiryTime = 0;
		}

		synchronized (cache) {
			boolean b = false;
			if (expiryTime > 0) {
				// The thread is started before the put while the lock is held. It cannot see an
				// empty map and exit before the new entry lands.
				startExpiryThread();
				cache.put(key, new CacheObject<T>(object, expiryTime));
				b = true;
			}

			return b;
		}
	}

	private void startExpiryThread() {
		if (expiryThread == null || !expiryThread.isAlive()) {
			expiryThread = new ExpiryThread(checkTime);
			expiryThread.start();
		}
	}

	/**
	 * Removes an item from the cache
	 * 
	 * @param key
	 *            the key
	 * @return true if object removed successfully from cache
	 */
	boolean remove(String key) {
		synchronized (cache) {
			CacheObject<T> object = cache.remove(key);
			return object != null;

		}
	}

	/**
	 * Gets an object from cache
	 * 
	 * @param key
	 *            the key
	 * @return the object if found or null if not found
	 */
	T get(String key) {
		synchronized (cache) {
			T object = null;
			CacheObject<T> cacheObject = getCacheObject(key);
			if (cacheObject != null) {
				if (cacheObject.isExpired()) {
					// Expired entries are also dropped on read, so they are never returned between
					// sweeps. remove re-enters the same lock.
					remove(key);
				} else {
					object = cacheObject.getValue();
				}
			}

			return object;
		}
	}

	private CacheObject<T> getCacheObject(String key) {		
		return cache.get(key);
	}

	private class ExpiryThread extends Thread {
		private final long checkTime;

		private ExpiryThread(long checkTime) {
			this.checkTime = checkTime;
		}

		@Override
		public void run() {
			// The outer loop restarts the sweep after any unexpected exception. Only an interrupt
			// or an empty map ends the thread.
			while (true) {
				try {
					while (true) {
						synchronized (cache) {
							Iterator<String> keySet = cache.keySet().iterator();
							while (keySet.hasNext()) {
								String key = keySet.next();
								CacheObject<T> object = getCacheObject(key);
								if (object.isExpired()) {
									keySet.remove();
								}
							}
							
							// The thread ends once the map is empty. The next add starts a new
							// one.
							if(cache.size() == 0) {
								return;
							}
						}

						// sleep after removing all expired objects
						sleep(checkTime);
					}
				} catch (InterruptedException e) {
					// thread interrupted
					return;
				} catch (Exception e) {
					// unexpected exception
					// dont want to kill thread if something like this occurs
				}
			}
		}
	}
	
	@SuppressWarnings("serial")
	private class CacheMap<K,V> extends LinkedHashMap<K,V> {
		private final int maximumCapacity;
		
		CacheMap(int maximumCapacity) {
			this.maximumCapacity = maximumCapacity;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// Insertion order is kept, so once the size passes the cap the oldest-inserted entry
			// is evicted. For example, the 501st distinct key drops the first.
			return size() > maximumCapacity;
		}
	}

	private class CacheObject<C> {
		private C value;
		private long expiryTimestamp;

		private CacheObject(C value, long expiryTime) {
			this.value = value;
			// This is an absolute deadline in epoch milliseconds.
			this.expiryTimestamp = getTime() + expiryTime;
		}

		private long getTime() {
			return Calendar.getInstance().getTime().getTime();
		}

		private boolean isExpired() {
			// The check is strictly greater, so an entry is still valid during its deadline
			// millisecond.
			return getTime() > expiryTimestamp;
		}

		private C getValue() {
			return value;
		}
	}
}
