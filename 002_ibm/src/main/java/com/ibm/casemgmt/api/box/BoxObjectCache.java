package com.ibm.casemgmt.api.box;

import com.filenet.api.core.CustomObject;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.messages.cache.CacheEvictionHandler;
import com.ibm.casemgmt.intgimpl.messages.cache.CacheException;
import com.ibm.casemgmt.intgimpl.messages.cache.CacheLoader;
import com.ibm.casemgmt.intgimpl.messages.cache.ObjectCache;

import java.util.MissingResourceException;
import java.util.Properties;

/**
 * This class provides centralized cache for looking up 
 * BOX {@link CustomObject}s.  Cache is initialized with default lookup.
 *
 */
public final class BoxObjectCache {
	/**
	 * Object cache for the box custom objects. {@link ObjectCache}
	 */
	private static ObjectCache<LookupKey, CustomObject> cache = null;
	
	/**
	 * Default cache size.
	 */
	public static final int DEFAULT_CACHE_SIZE = 5;
	
	/**
	 * Class for the key for looking up the Box object, it contains the ecm constant connection name and object store reference.
	 * 
	 */
	static final class LookupKey{
		
		/** The ecm constant connection name. ecm config name */
		private String connectionName = null;
		
		/** The object store reference. contians the repository id and object store id. */
		private ObjectStoreReference osRef = null;
		
		/**
		 * Consturctor just takes the connection name and object store reference.
		 * 
		 * @param connectionName the ecm constant connection name. ecm config name
		 * @param osRef  the object store reference. contians the repository id and object store id.
		 */
		LookupKey(String connectionName, ObjectStoreReference osRef){
			// A null connection name is stored as an empty string, so keys built with null and
			// with "" compare equal and hash alike.
			if( null == connectionName){
				connectionName = "";
			}
			this.connectionName = connectionName;
			this.osRef = osRef;
		}
		
		/**
		 * Gets the connection name. ecm config name.
		 *
		 * @return the connection name. ecm config name.
		 */
		public String getConnectionName(){
			return connectionName;
		}
		
		/**
		 * Gets the object store reference. contains the repository id and the object store id.
		 *
		 * @return the object store reference.  contains the repository id and the object store id.
		 */
		public ObjectStoreReference getObjectStoreReference(){
			return osRef;
		}
		
		/**
		 * Check to see if the lookup key equals another.
		 *
		 * @param key the key to test against.
		 * @return true, if they are equal lookup key.
		 */
		public boolean equals(LookupKey key){
			// A null object store reference on either key makes the keys unequal.
			if( null == key 
				|| null == connectionName 
				|| null == osRef
				|| null == key.connectionName
				|| null == key.osRef){
				return false;
			}
			
			return osRef.equals(key.osRef)
					&& connectionName.equals(key.connectionName);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object toCompare){
			
			boolean retValue = false;
			
			// Hash-based lookups call this overload; it delegates to the typed comparison above.
			retValue = 
				null != toCompare 
				&& toCompare instanceof LookupKey
				&& equals((LookupKey) toCompare);
			
			return retValue;
			
			
		}
		
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode(){
			// Built from the same two fields that equals compares, so keys that are equal produce
			// the same hash and find the same cache entry.
			return (osRef.toString() + connectionName).hashCode();
		}
	}
	
	/**
	 * Fills cache misses by reading the Box custom object for the key's connection name and object
	 * store.
	 */
	public static final class Loader implements CacheLoader<LookupKey, CustomObject>{
	
		
		/* (non-Javadoc)
		 * @see com.ibm.casemgmt.intgimpl.messages.cache.CacheLoader#load(java.lang.Object)
		 */
		public CustomObject load(LookupKey key) throws CacheException {
			
			// A null key loads nothing.
			if( null == key){
				return null;
			}
			
			CustomObject boxObject = null;
			
			// A missing configuration is swallowed, so load returns null; any other failure
			// propagates to the cache.
			try {
				boxObject = BoxConnectionInfo.getBoxCustomObject(
						key.getConnectionName(), 
						key.getObjectStoreReference());
			
			} catch (MissingResourceException e) {
				// no Box object configured; nothing is cached
			}
			
			return boxObject;
		}
		
	}
	
	public static final class EvictionHandler implements CacheEvictionHandler<CustomObject>{

		/**
		 * Evicted objects need no cleanup.
		 */
		public void handle(CustomObject o) {
			// do nothing
		}
		
	}
	
	/**
     * Instantiates a new box object cache.
     */
    private BoxObjectCache(){
    	
    }
	
	/**
     * Used to initialize the cache with the specified properties.
     *
     * @param properties the properties to set for cache loading.
     * @return the object cache configured with a loader and eviction handler.
     */
    synchronized static public ObjectCache<LookupKey, CustomObject> init(Properties properties){
    	// Null properties leave any existing cache untouched and return null.
    	if( null == properties){
			// do nothing.
			return null;
		}
    	
    	Loader loader = new Loader();
    	EvictionHandler handler = new EvictionHandler();
		
    	// Each call replaces the shared cache; callers holding the earlier instance keep using it.
    	cache = new ObjectCache<BoxObjectCache.LookupKey, CustomObject>(properties);
    	cache.setCacheLoader(loader);
    	cache.setEvictionHandler(handler);
    	
    	return cache;
    }
    
    /**
     * Used to gain access to the box object cache.  If one is not set the default cache is created. 
     *
     * @return the cache that has a cache loader and eviction handler configured.
     */
    synchronized static public ObjectCache<LookupKey, CustomObject> getObjectCache(){
    	
    	// Lazily builds a default cache named after this class with DEFAULT_CACHE_SIZE entries.
    	if( null == cache){
    		Properties cacheDefaulProperties = new Properties();
    		cacheDefaulProperties.put("cache.name", BoxObjectCache.class.getName());
    		cacheDefaulProperties.put("cache.size", DEFAULT_CACHE_SIZE);

    		return init(cacheDefaulProperties);
    	}
    	return cache;
    }
	
}
