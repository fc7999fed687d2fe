// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.collection.GroupSet;
import com.filenet.api.core.IndependentObject;

public interface SecurityPrincipal extends IndependentObject {
	default String get_Id() { return (String) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_ShortName() { return (String) getProperties().getObjectValue("ShortName"); }
	default String get_DisplayName() { return (String) getProperties().getObjectValue("DisplayName"); }
	default String get_DistinguishedName() { return (String) getProperties().getObjectValue("DistinguishedName"); }
	default GroupSet get_MemberOfGroups() { return (GroupSet) getProperties().getObjectValue("MemberOfGroups"); }
}
