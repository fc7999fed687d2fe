// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.query;

import com.filenet.api.property.Properties;

public interface RepositoryRow {
	Properties getProperties();
}
