package com.ibm.ecm.util.cache;

/**
 * Cache for item last modified time and annotation etag.
 * 
 */
public class ItemContentMetadataCache {
	private String itemId;
	private long lastModified;
	private String annotationETag;

	/**
	 * Gets the cache for a specific item
	 * 
	 * @param itemId
	 *            the id of the item
	 */
	public static synchronized ItemContentMetadataCache get(String itemId) {
		CacheStore<ItemContentMetadataCache> cache = CacheFactory.getItemContentMetadataCache();
		ItemContentMetadataCache metadata = cache.get(itemId);
		if(metadata == null) {
			metadata = new ItemContentMetadataCache(itemId);
			cache.add(itemId, metadata);
		}
		
		return metadata;
	}

	/**
	 * Clears the cache for a specific item if it exists
	 * 
	 * @param itemId
	 *            the id of the item
	 */
	public static synchronized void clear(String itemId) {
		// The store is read directly so that no empty entry is created for an unknown id.
		ItemContentMetadataCache metadata = CacheFactory.getItemContentMetadataCache().get(itemId);
		if(metadata != null) {
			metadata.clear();
		}
	}
	
	private ItemContentMetadataCache(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * Gets the last modified timestamp
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Sets the last modified timestamp
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Gets the annotation etag
	 */
	public String getAnnotationETag() {
		return annotationETag;
	}

	/**
	 * Sets the annotation etag
	 */
	public void setAnnotationETag(String eTag) {
		this.annotationETag = eTag;
	}

	/**
	 * Clears the cache for this object
	 */
	public void clear() {
		// Fields are reset as well because callers may still hold this object after it leaves the
		// store.
		lastModified = 0;
		annotationETag = null;
		CacheFactory.getItemContentMetadataCache().remove(itemId);
	}
}
