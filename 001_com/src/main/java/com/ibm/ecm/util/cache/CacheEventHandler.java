package com.ibm.ecm.util.cache;

import com.ibm.ecm.event.annotations.AnnotationsEdited;
import com.ibm.ecm.event.annotations.CheckedIn;
import com.ibm.ecm.event.annotations.ObservesAsync;
import com.ibm.ecm.event.messages.Document;

/**
 * Handle checkin and annotation updates to clear cache.
 * 
 */
public class CacheEventHandler {
	
	//Clear annotation etag and last modified on document check in event.
	public void documentCheckedIn(
			@ObservesAsync @CheckedIn Document message) {
		// Removing the entry makes the next lookup start again from an empty entry. An item with
		// no cached entry is left untouched.
		ItemContentMetadataCache.clear(message.objectId());
	}
	
	//Clear annotation etag and last modified on annotation update event.
	public void annotationsUpdated(
			@ObservesAsync @AnnotationsEdited Document message) {
		ItemContentMetadataCache.clear(message.objectId());
	}
}
