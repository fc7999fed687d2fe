package com.ibm.ecm.configuration;

/**
 * <p>A cache containing key, object pairs for temporary storage.  Objects are removed at the time of retrieval
 * if they are out of date</p>
 */
public interface CacheInterface {
	/**
	 * This method will be called for adding an object to the cache.
	 * The current time stamp will be computed and the number of minutes
	 * of cache timeout are applied.  The number of minutes timeout is
	 * determined from the default object expiration period.
	 *
	 * @param key	The hashtable key to store the object.
	 * @param object	The actual object to store.
	 */    
	 boolean add(String key, Object object);

	/**
	 * Remove an object based on its hashtable key value from the cache.
	 *
	 * @param key		The hashtable key.
	 * @return boolean	Successful remove.
	 */
	 boolean remove(String key);
	/**
	 * This method will get the cached object by hashtable key.
	 * Before returning the object, the timeout on the cache object is checked.
	 * Expired cache objects are removed from the cache and not returned.
	 * Also, if the thread is not active, don't return anything.  This is for better handling of
	 * if the cache will always be different and not be used at all.
	 *
	 * @return Object	The cached object and null if it is not found or if the object has expired.
	 */      
	 Object get(String key);

	/**
	 * Wipe out the cache and start afresh.
	 */
	 void clear();
}
