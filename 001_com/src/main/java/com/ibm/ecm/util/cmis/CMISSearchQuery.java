package com.ibm.ecm.util.cmis;

import com.ibm.ecm.util.SearchQuery;
import com.ibm.json.java.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CMIS query (SELECT ... FROM type [WHERE ...] [ORDER BY ...]). The type, the where clause and
 * the order by clause are read out of the query text, so that the query can be run through the
 * OpenCMIS session as a type id, a where clause and an operation context ordering.
 * <p>
 * Adds the JSON key retrieveAllVersions to those of SearchQuery.
 */
public class CMISSearchQuery extends SearchQuery {

	private static final long serialVersionUID = 1L;

	private boolean retrieveAllVersions;

	/**
	 * True if all versions of the documents are searched, not only the latest.
	 */
	public boolean getRetrieveAllVersions() {
		return retrieveAllVersions;
	}

	public void setRetrieveAllVersions(boolean retrieveAllVersions) {
		this.retrieveAllVersions = retrieveAllVersions;
	}

	/**
	 * The type queried: the name after FROM, or null when there is no query.
	 */
	public String getTypeId() {
		return query == null ? null : CMISQueryUtil.getFromClauseFromSQL(query);
	}

	/**
	 * The condition after WHERE, without the ORDER BY part; empty when there is none.
	 */
	public String getWhereClause() {
		return query == null ? null : CMISQueryUtil.getWhereClauseFromSQL(query);
	}

	/**
	 * The ordering after ORDER BY (for example "cmis:name DESC"); empty when there is none.
	 */
	public String getOrderByClause() {
		return query == null ? null : CMISQueryUtil.getOrderByClauseFromSQL(query);
	}

	/**
	 * The property the results are ordered by: the sort of the results display when it has one,
	 * else the first property of the ORDER BY clause, else null.
	 */
	public String getOrderByProperty() {
		// A sort chosen in the results display wins over the ORDER BY clause in the query.
		if (resultsDisplay != null && resultsDisplay.getSortByProperty() != null)
			return resultsDisplay.getSortByProperty();

		Matcher matcher = firstOrderByItem();
		return matcher == null ? null : matcher.group(1);
	}

	/**
	 * True if the results are ordered descending: the sort of the results display when it has
	 * one, else the direction of the first property of the ORDER BY clause.
	 */
	public boolean getOrderDescending() {
		if (resultsDisplay != null && resultsDisplay.getSortByProperty() != null)
			return !resultsDisplay.getSortAscending();

		Matcher matcher = firstOrderByItem();
		return matcher != null && matcher.group(2) != null && matcher.group(2).equalsIgnoreCase("DESC");
	}

	/**
	 * Orders the query by the given property in the given direction, replacing the ORDER BY clause
	 * of the query or adding one.
	 */
	public void replaceOrderByClause(String orderByProperty, boolean orderDescending) {
		if (query == null)
			return;

		String orderByClause = getOrderByClause();
		String text = query;
		if (orderByClause.length() > 0) {
			// cut the query before the ORDER BY keyword that precedes the current clause
			Pattern pattern = Pattern.compile("\\s+ORDER\\s+BY\\s+" + Pattern.quote(orderByClause) + "\\s*$", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(text);
			if (matcher.find())
				text = text.substring(0, matcher.start());
		}
		setQuery(text + " ORDER BY " + orderByProperty + (orderDescending ? " DESC" : " ASC"));
	}

	@Override
	public void fromJSON(JSONObject json) {
		super.fromJSON(json);

		Object allVersions = json.get("retrieveAllVersions");
		if (allVersions instanceof Boolean)
			retrieveAllVersions = ((Boolean) allVersions).booleanValue();
		else if (allVersions instanceof String)
			retrieveAllVersions = Boolean.valueOf((String) allVersions).booleanValue();
	}

	/**
	 * Matches the first item of the ORDER BY clause: group 1 is the property, group 2 the
	 * direction if given. Null when the query is not ordered.
	 */
	private Matcher firstOrderByItem() {
		String orderByClause = getOrderByClause();
		if (orderByClause == null || orderByClause.length() == 0)
			return null;
		Matcher matcher = Pattern.compile("^([^\\s,]+)(?:\\s+(ASC|DESC))?", Pattern.CASE_INSENSITIVE).matcher(orderByClause);
		return matcher.find() ? matcher : null;
	}
}
