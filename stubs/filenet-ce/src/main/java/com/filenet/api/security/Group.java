// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.collection.UserSet;

public interface Group extends SecurityPrincipal {
	default UserSet get_Users() { return (UserSet) getProperties().getObjectValue("Users"); }
}
