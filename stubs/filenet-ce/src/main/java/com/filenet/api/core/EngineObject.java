// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;

public interface EngineObject {
	Properties getProperties();
	String getClassName();
	Connection getConnection();
	ClassDescription get_ClassDescription();
}
