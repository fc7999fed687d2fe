// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

public interface CmThumbnail extends IndependentlyPersistableObject, RepositoryObject {
	default byte[] get_Image() { return (byte[]) getProperties().getObjectValue("Image"); }
	default String get_MimeType() { return (String) getProperties().getObjectValue("MimeType"); }
}
