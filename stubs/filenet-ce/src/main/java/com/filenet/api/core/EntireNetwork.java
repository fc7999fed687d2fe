// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.collection.RealmSet;
import com.filenet.api.security.User;

public interface EntireNetwork extends IndependentObject {
	default User get_CurrentUser() { return (User) getProperties().getObjectValue("CurrentUser"); }
	default Domain get_LocalDomain() { return (Domain) getProperties().getObjectValue("LocalDomain"); }
	default RealmSet get_AllRealms() { return (RealmSet) getProperties().getObjectValue("AllRealms"); }
}
