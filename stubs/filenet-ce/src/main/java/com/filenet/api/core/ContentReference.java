// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

public interface ContentReference extends ContentElement {
	default String get_ContentLocation() { return (String) getProperties().getObjectValue("ContentLocation"); }
	default void set_ContentLocation(String value) { getProperties().putValue("ContentLocation", value); }
	default void set_ContentType(String value) { getProperties().putValue("ContentType", value); }
}
