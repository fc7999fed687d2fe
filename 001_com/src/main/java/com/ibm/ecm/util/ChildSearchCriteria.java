package com.ibm.ecm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A ChildSearchCriteria contains a list of SearchCriterion that make up the
 * criteria for that part of the search.
 */
public class ChildSearchCriteria extends SearchCriteria
{
	private static final long serialVersionUID = -645085567677354106L;

	// The list of search criteria
	private List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();

	/**
	 * Get the list of search criteria
	 */
	public List<SearchCriterion> getSearchCriteria()
	{
		// Returns the live list, so changes made by the caller alter these criteria.
		return criteria;
	}

	/**
	 * Set the list of search criteria
	 */
	public void setSearchCriteria(List<SearchCriterion> criteria)
	{
		this.criteria = criteria;
	}

	/**
	 * Add a new SearchCriterion to the list
	 */
	public void addCriterion(SearchCriterion criterion)
	{
		// The list may be null after setSearchCriteria(null), so a fresh list is created before
		// adding.
		if (criteria == null)
		{
			criteria = new ArrayList<SearchCriterion>();
		}
		criteria.add(criterion);
	}
}
