package com.ibm.casemgmt.intgimpl.messages.cache;

/**
 * Defines a handler that performs any last-minute actions on a cached object,
 * before it is evicted from the cache storage due to cache store capacity
 * limits. Handling of cached objects is done before they are actually deleted
 * from the underlying store.
 * 
 * @see ObjectCache
 * 
 */
public interface CacheEvictionHandler<V>
{
	/**
	 * Perform any last-minute actions on the given object.
	 * 
	 * @param obj
	 *            Cached object that is being discarded due to capacity
	 *            reasons.
	 */
	public void handle(V obj);
}
