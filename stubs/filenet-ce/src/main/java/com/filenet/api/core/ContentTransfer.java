// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import java.io.InputStream;

public interface ContentTransfer extends ContentElement {
	InputStream accessContentStream();
	void setCaptureSource(InputStream source);
	default Double get_ContentSize() { return (Double) getProperties().getObjectValue("ContentSize"); }
	default String get_RetrievalName() { return (String) getProperties().getObjectValue("RetrievalName"); }
	default void set_RetrievalName(String value) { getProperties().putValue("RetrievalName", value); }
	default void set_ContentType(String value) { getProperties().putValue("ContentType", value); }
}
