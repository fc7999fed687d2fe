package com.ibm.ecm.util;

import java.io.Serializable;

/**
 * An entry of a search template's property criteria: either a single criterion (SearchCriterion)
 * or a group of criteria (ChildSearchCriteria, SearchCriteriaContainer). Each entry has a name
 * (the property, child component or template it applies to) and a display name.
 */
public class SearchCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
