// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.property;

import com.filenet.api.constants.FilteredPropertyType;

/** One entry of a property filter: a property name (or property type) and fetch limits. */
public class FilterElement {

	private final String value;

	public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
		this.value = value;
	}

	public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, FilteredPropertyType type, Integer pageSize) {
		this.value = type == null ? null : type.name();
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
