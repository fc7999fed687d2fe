package com.ibm.casemgmt.intgimpl.callcache;

/**
 * Marker interface for the caches registered with and looked up via {@link CallCacheRegistry},
 * at either the domain or the object store scope.
 */
public interface CallCache
{
}
