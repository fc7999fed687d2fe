package com.ibm.casemgmt.intgimpl.messages.cache;

import com.ibm.casemgmt.intgimpl.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides a simple object cache.
 * <p>
 * An ObjectCache can be associated with a cache loader, an object that has the
 * logic for loading an object into the cache when the cache does not contain an
 * object with the specified name.
 * 
 * @see CacheLoader
 * 
 * @param <K>
 *            Key type
 * @param <V>
 *            Value type
 */
public class ObjectCache<K, V>
{
	/**
	 * Number of objects to cache if no size is specified.
	 */
	private static final int defaultCacheSize = 100;

	/**
	 * Linked list containing the cached objects.
	 */
	private LinkedList<CachedObject<K,V>> cache;

	/**
	 * Map to reduce searching cache linked list for object by name.
	 */
	private Hashtable<K, CachedObject<K,V>> cacheIndex;

	/**
	 * Maximum number of objects in cache. Once the object limit is reached,
	 * an object that was not recently used is removed from the cache to make
	 * room for a new one.
	 */
	private int cacheSize;

	/**
	 * Reference to client-provided cache properties.
	 */
	private Properties cacheProps;

	/**
	 * Name of cache (optional, but very useful in error messages).
	 */
	private String cacheName;

	/**
	 * Cache loader to use when an object cannot be found in the cache.
	 */
	private CacheLoader<K,V> cacheLoader;

	/**
	 * CacheEvictionHandler to use when an object needs to be evicted from the cache.
	 */
	private CacheEvictionHandler<V> evictionHandler;

	// -----------------------------------------------------------------------
	// Constructors and Initializers*
	// -----------------------------------------------------------------------	

	/**
	 * Constructor that creates a cache using cache properties from which the ObjectCache's
	 * properties will be retrieved.
	 * 
	 * @param cacheProperties
	 *            Properties containing cache information.
	 */
	public ObjectCache(Properties cacheProperties)
	{
		// Properties are read once in init(), so later changes to this object are not seen.
		cacheProps = cacheProperties;
		init();
	}

	/**
	 * Constructor that reads the cache's properties from the
	 * cache.properties resource next to this class.
	 * 
	 * @throws IOException
	 */
	public ObjectCache() throws IOException
	{
		// Looked up next to this class's package. If the resource is absent, getResource returns
		// null and openStream throws NullPointerException.
		URL properties = ObjectCache.class.getResource("cache.properties");

		cacheProps = new Properties();
		InputStream in = properties.openStream();
		try
		{
			cacheProps.load(in);
		}
		finally
		{
			in.close();
		}

		init();
	}

	/**
	 * Put an object into the cache.
	 * <p>
	 * If the cache is full, an object that was not recently used is removed
	 * from the cache to make room for this object, after the eviction handler
	 * (if any) has been called for it.
	 * 
	 * @param name
	 *            Cache object name.
	 * @param obj
	 *            Object to be cached.
	 * 
	 * @throws CacheException
	 *             If an object with the given already exists in the cache.
	 */
	public synchronized void put(K name, V obj) throws CacheException
	{
		// Duplicates are rejected even for the same object; use replace() to change an entry. A
		// null name throws NullPointerException from Hashtable.
		if (cacheIndex.containsKey(name))
		{
			Message msg = new Message("A0007E.CACHED_OBJECT_ALREADY_EXISTS");
			msg.addArgument(name);
			msg.addArgument(cacheName);
			throw new ObjectExistsException(msg);
		}

		CachedObject<K,V> cachedObj = new CachedObject<K,V>(name, obj);

		// Evicts one entry once size has reached cacheSize, so a single put never grows the list
		// past it.
		if (cache.size() == cacheSize)
		{
			// Need to remove an existing object from the cache before
			// putting new object into the cache.

			int evictionIndex = findEvictionCandidate();
			// Read after findEvictionCandidate, which reorders the list.
			CachedObject<K,V> oldCachedObj = cache.get(evictionIndex);
			K oldCachedObjName = oldCachedObj.getName();

			// Call the cache eviction handler, if any.
			
			try
			{
				// The handler runs under the cache lock. If it throws, the old entry is still
				// destroyed, but the exception propagates and the new object is not added.
				if (evictionHandler != null)
				{
					evictionHandler.handle(oldCachedObj.getObject());
				}
			}
			finally
			{
				// Now delete the old cached instance, handled or not.
				destroy(oldCachedObjName);
			}
		}

		// Place the new object into the cache.

		cache.addLast(cachedObj);
		cacheIndex.put(name, cachedObj);
	}

	/**
	 * Destroy a cached object. Does nothing if the object is not in the cache.
	 * 
	 * @param name
	 *            Object name.
	 * 
	 * @throws CacheException
	 */
	public synchronized void destroy(K name) throws CacheException
	{
		if (cacheIndex.containsKey(name))
		{
			// LinkedList.remove scans the list; CachedObject does not override equals, so the
			// match is by identity.
			cache.remove(cacheIndex.get(name));
			cacheIndex.remove(name);
		}
	}

	/**
	 * Get the named object from the cache.
	 * <p>
	 * If the object does not exist in the cache, the cache loader is called to
	 * load it. It will be cached before it is returned.
	 * 
	 * @param name
	 *            Cache object name.
	 * 
	 * @throws CacheException
	 *             If the name is null, if no loader is specified and the
	 *             object does not exist in the cache, or if loading fails.
	 */
	public synchronized V get(K name) throws CacheException
	{
		V obj = null;

		if (name == null)
		{
			Message msg = new Message("A0008E.CACHED_OBJECT_BAD_NAME");
			msg.addArgument(cacheName);
			msg.addArgument("null");
			throw new CacheException(msg);
		}

		if (cacheIndex.containsKey(name))
		{
			CachedObject<K,V> cachedObj = cacheIndex.get(name);

			// Accessing the object will increase the chances that it will be
			// retained in the cache when space is needed.
			cachedObj.setFlag(1); // Recently used

			obj = cachedObj.getObject();
		}
		else
		// object not in cache -> try loading.
		{
			if (cacheLoader == null)
			{
				Message msg = new Message("A0009E.NO_CACHE_LOADER_PROVIDED");
				msg.addArgument(cacheName);
				throw new CacheException(msg);
			}

			try
			{
				// Runs under the lock, so other callers wait. If the loader itself puts this name,
				// the put below throws ObjectExistsException.
				obj = cacheLoader.load(name);
			}
			catch (Exception e)
			{
				// Cache load failed
				Message msg = new Message("A0010E.CACHE_OBJECT_LOAD_FAILURE");
				msg.addArgument(name);
				msg.addArgument(cacheName);
				// Any exception from the loader, runtime ones included, is wrapped with the name
				// and cache name.
				throw new CacheException(msg, e);
			}
			if (obj == null)
			{
				// Cache load failed
				Message msg = new Message("A0010E.CACHE_OBJECT_LOAD_FAILURE");
				msg.addArgument(name);
				msg.addArgument(cacheName);
				throw new CacheException(msg);
			}

			// Put obj into cache.
			this.put(name, obj);
		}

		return obj;
	}

	/**
	 * Replaces an object in the cache. If the object doesn't yet exist in the
	 * cache, it can be added (depending on the input parameter
	 * <code>insertIfNotExists</code>.
	 * 
	 * @param name
	 *            Identifies the object to be (possibly) added to the cache.
	 * @param obj
	 *            New object.
	 * @param insertIfNotExists
	 *            If true, the object will be added to the cache (as if new)
	 *            if it does not already exist in the cache.
	 * 
	 * @return True if the object was replaced in (or added to) the cache.
	 *         False if the object was (a) not replaced, and (b) not added to
	 *         the cache.
	 */
	public synchronized boolean replace(K name, V obj, boolean insertIfNotExists) throws CacheException
	{
		boolean objectReplaced = false;

		if (name == null)
		{
			Message msg = new Message("A0008E.CACHED_OBJECT_BAD_NAME");
			msg.addArgument(cacheName);
			msg.addArgument("null");
			throw new CacheException(msg);
		}

		if (cacheIndex.containsKey(name))
		{
			CachedObject<K,V> cachedObj = cacheIndex.get(name);
			// Keeps the entry's position and recently-used flag.
			cachedObj.setObject(obj);
			objectReplaced = true;
		}
		else if (insertIfNotExists)
		{
			// May evict another entry, as in put().
			this.put(name, obj);
			objectReplaced = true;
		}

		return objectReplaced;
	}

	/**
	 * Retrieves the names of all of the objects currently in the cache.
	 * 
	 * @return Vector of all names of all the objects in the cache.
	 */
	public synchronized Vector<K> getAllNames()
	{
		// A snapshot in Hashtable order, not in recency order.
		Vector<K> keyList = new Vector<K>();

		for (Enumeration<K> keys = cacheIndex.keys(); keys.hasMoreElements();)
		{
			keyList.add(keys.nextElement());
		}

		return keyList;
	}

	/**
	 * Determines if a given object identified by name is in the cache.
	 * 
	 * @param name
	 *            Name of the object whose existence in the cache is being
	 *            checked.
	 * 
	 * @return True if the object is found in the cache, false otherwise.
	 */
	public synchronized boolean contains(K name)
	{
		return cacheIndex.containsKey(name);
	}

	/**
	 * Set the loader for this cache.
	 * 
	 * @param loader
	 *            Loader object
	 */
	public synchronized void setCacheLoader(CacheLoader<K,V> loader)
	{
		cacheLoader = loader;
	}

	/**
	 * Set the eviction handler for this cache.
	 * 
	 * @param handler
	 *            Eviction handler
	 * 
	 * @see CacheEvictionHandler
	 */
	public synchronized void setEvictionHandler(CacheEvictionHandler<V> handler)
	{
		evictionHandler = handler;
	}

	public synchronized void clear()
	{
		// The eviction handler is not called for cleared entries.
		cache.clear();
		cacheIndex.clear();
	}

	// ***************************************************************************/
	// / Private Methods
	// ***************************************************************************/

	/**
	 * Instantiate class attributes.
	 */
	private void init()
	{
		try
		{
			// A missing or non-numeric "cache.size" gives 100, e.g. "abc" becomes 100.
			cacheSize = Integer.parseInt(cacheProps.getProperty("cache.size", Integer.toString(defaultCacheSize)));
		}
		catch (NumberFormatException e)
		{
			cacheSize = defaultCacheSize;
		}

		cacheName = cacheProps.getProperty("cache.name", "<Unknown>");

		cache = new LinkedList<CachedObject<K,V>>();
		// The index table is sized for the full cache up front.
		cacheIndex = new Hashtable<K, CachedObject<K,V>>(cacheSize);
	}

	/**
	 * Traverse the cache list to find an object that was not recently used.
	 * Recently-used objects that are passed over have their flag cleared and
	 * are moved to the end of the list. The index where the found object is
	 * located is returned for replacement.
	 * 
	 * @return Index of object to remove/replace.
	 */
	private int findEvictionCandidate()
	{
		int index = 0;
		CachedObject<K,V> obj = cache.get(0);

		// Ends because each passed-over entry has its flag cleared. Removing the entry at index
		// shifts the next entry into that position, so index stays where it is.
		while (obj.getFlag() == 1)
		{
			cache.remove(index);
			obj.setFlag(0);
			cache.addLast(obj);

			// The list has shifted, so index now refers to the next entry.

			obj = cache.get(index);
		}

		return index;
	}

	/**
	 * Encapsulate each object to store its name and recently-used flag.
	 */
	private static class CachedObject<K, V>
	{
		private K name;
		private V obj;

		/**
		 * Set to 1 when the object is read via the get() method, and reset to
		 * 0 when it is passed over while looking for an object to evict.
		 */
		private int flag;

		// -------------------------------------------------------------------
		// Constructor
		// -------------------------------------------------------------------
		public CachedObject(K name, V obj)
		{
			this.name = name;
			this.obj = obj;
			// New entries start unflagged, so they can be evicted before entries that have been
			// read.
			flag = 0;
		}

		// -------------------------------------------------------------------
		// Getters and setters
		// -------------------------------------------------------------------

		public K getName()
		{
			return name;
		}

		public V getObject()
		{
			return obj;
		}

		public int getFlag()
		{
			return flag;
		}

		public void setFlag(int flag)
		{
			this.flag = flag;
		}

		public void setObject(V obj)
		{
			this.obj = obj;
		}

	}
}
