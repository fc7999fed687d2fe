/*
 * Lazily builds one shared item-metadata store and hands it out; all three methods lock on the
 * class, so creation and teardown cannot interleave, and after destroy the next getter builds a
 * fresh store.
 */
package com.ibm.ecm.util.cache;

/**
 * Cache factory for getting cache stores
 * 
 */
public class CacheFactory {

	// 1 minute
	private static final long ITEM_CONTENT_METADATA_EXPIRY_TIME = 1 * 60 * 1000;

	private static CacheStore<ItemContentMetadataCache> itemContentMetadataCache;

	static synchronized CacheStore<ItemContentMetadataCache> getItemContentMetadataCache() {
		return getItemContentMetadataCache(ITEM_CONTENT_METADATA_EXPIRY_TIME);
	}

	static synchronized CacheStore<ItemContentMetadataCache> getItemContentMetadataCache(
			long expiryTimeOfObjects) {
		// The expiry argument applies only when the store is first created; later calls get the
		// existing store and ignore it.
		if (itemContentMetadataCache == null) {
			itemContentMetadataCache = new CacheStore<ItemContentMetadataCache>(
					expiryTimeOfObjects);
		}

		return itemContentMetadataCache;
	}

	/**
	 * Destroy/free up all cache stores
	 */
	public static synchronized void destroy() {
		if (itemContentMetadataCache != null) {
			itemContentMetadataCache.clear();
			itemContentMetadataCache = null;
		}
	}
}
