// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.property;

import java.util.ArrayList;
import java.util.List;

import com.filenet.api.constants.FilteredPropertyType;

/**
 * The properties a fetch should return. Objects of the in-memory server always carry all their
 * values, so a filter only records what was asked for.
 */
public class PropertyFilter {

	private final List<FilterElement> includeProperties = new ArrayList<>();
	private final List<FilterElement> includeTypes = new ArrayList<>();

	public void addIncludeProperty(FilterElement element) {
		includeProperties.add(element);
	}

	public void addIncludeProperty(int maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
		includeProperties.add(new FilterElement(maxRecursion, maxSize, levelDependents, value, pageSize));
	}

	public void addIncludeType(FilterElement element) {
		includeTypes.add(element);
	}

	public void addIncludeType(int maxRecursion, Long maxSize, Boolean levelDependents, FilteredPropertyType type, Integer pageSize) {
		includeTypes.add(new FilterElement(maxRecursion, maxSize, levelDependents, type, pageSize));
	}

	public FilterElement[] getIncludeProperties() {
		return includeProperties.toArray(new FilterElement[0]);
	}

	public void setMaxRecursion(int maxRecursion) {
	}

	public void setPageSize(int pageSize) {
	}
}
