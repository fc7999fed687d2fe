// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.security;

import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.UserSet;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchSortType;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.property.PropertyFilter;

public interface Realm extends IndependentObject {
	UserSet findUsers(String searchPattern, PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sortType, Integer pageSize, PropertyFilter filter);
	GroupSet findGroups(String searchPattern, PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sortType, Integer pageSize, PropertyFilter filter);
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_SymbolicName() { return (String) getProperties().getObjectValue("SymbolicName"); }
	default String get_PrincipalCategory() { return (String) getProperties().getObjectValue("PrincipalCategory"); }
}
