package com.ibm.ecm.util;

import java.util.LinkedList;
import java.util.List;

public class SearchCriteriaContainer extends SearchCriteria
{
	private static final long serialVersionUID = 7296754945576960375L;

	private boolean anded = false;
	private List<SearchCriteria> criteria = new LinkedList<SearchCriteria>();

	public boolean isAnded()
	{
		return anded;
	}

	public void setAnded(boolean anded)
	{
		this.anded = anded;
	}

	public List<SearchCriteria> getCriteria()
	{
		return criteria;
	}

	public void setCriteria(List<SearchCriteria> criteria)
	{
		this.criteria = criteria;
	}
	
	public void addSearchCriteria(SearchCriteria searchCriteria)
	{
		if ( criteria == null)
			criteria = new LinkedList<SearchCriteria>();
		criteria.add(searchCriteria);
	}

}
