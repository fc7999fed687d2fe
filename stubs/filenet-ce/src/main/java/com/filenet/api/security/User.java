// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

public interface User extends SecurityPrincipal {
	default String get_Email() { return (String) getProperties().getObjectValue("Email"); }
	default Realm get_Realm() { return (Realm) getProperties().getObjectValue("Realm"); }
}
