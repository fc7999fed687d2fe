// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.core.EngineObject;

public interface LocalizedString extends EngineObject {
	default String get_LocaleName() { return (String) getProperties().getObjectValue("LocaleName"); }
	default void set_LocaleName(String value) { getProperties().putValue("LocaleName", value); }
	default String get_LocalizedText() { return (String) getProperties().getObjectValue("LocalizedText"); }
	default void set_LocalizedText(String value) { getProperties().putValue("LocalizedText", value); }
}
