package com.ibm.casemgmt.intgimpl.messages.cache;

/**
 * Interface that defines a loader for objects that are NOT yet in the cache.
 * The loader understands how to load the object by the given name into the
 * cache.
 * <p>
 * Cache done on demand. If client asks for object not yet cached, it is loaded
 * and cached.
 * <p>
 * To use, customized this class to load an object by specified name from the
 * cache. Register this with the ObjectCache. Then use ObjectCache's get() method
 * to read an object. If the loader needs to update the object in the source
 * after being retrieved from the cache or if it needs to reload the same object
 * into the cache, it can use the ObjectCache's put(), replace(), or destroy()
 * methods to do so. These methods are thread-safe (synchronized).
 * 
 * @see ObjectCache
 * 
 */
public interface CacheLoader<K, V>
{
	/**
	 * Called by ObjectCache.get() on a miss while the cache lock is held. Returning null or
	 * throwing makes get() throw CacheException, and nothing is cached.
	 */
	public V load(K name) throws CacheException;
}
