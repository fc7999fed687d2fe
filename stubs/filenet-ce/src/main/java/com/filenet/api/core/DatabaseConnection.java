// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.constants.DatabaseType;

public interface DatabaseConnection extends IndependentlyPersistableObject {
	default DatabaseType get_DatabaseType() { Integer v = getProperties().getInteger32Value("DatabaseType"); return v == null ? null : DatabaseType.getInstanceFromInt(v); }
}
