package com.ibm.ecm.search.p8;

import com.ibm.ecm.util.SearchQuery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A P8SearchQuery is an extension of a basic SearchQuery, but it provides
 * P8-specific extraction of information from the query.
 */
public class P8SearchQuery extends SearchQuery
{
	private String className;

	private String classAlias;

	private boolean joinClause;

	private String orderByProperty;

	private Boolean orderDescending;

	/**
	 * Character offset of the ORDER keyword in the query, or -1 if there is none or it has not
	 * been extracted yet.
	 */
	private int orderByIndex = -1;

	/**
	 * Offset of the whitespace just before a trailing OPTIONS clause, or -1.
	 */
	private int optionsIndex = -1;

	/**
	 * Sets the query text for this search query. This clears out any previously
	 * retrieved information, and the query is re-parsed on request.
	 */
	@Override
	public void setQuery(String query)
	{
		super.setQuery(query);
		// Clears all cached parse results so that every getter re-parses the new text.
		reset();
	}

	/**
	 * Extracts the class name from the FROM clause of the query text. Results
	 * are cached and any change to the query text causes a re-extraction.
	 * 
	 * This will cache an empty string if no class name can be found, so that
	 * the caller will know the query has already been parsed for a class name.
	 * 
	 * @return the class name specified in the query text.
	 */
	public String getClassName()
	{
		extractClassDataFromQuery();
		return className;
	}

	/**
	 * Extracts the class alias from the FROM clause of the query text. Results
	 * are cached and any change to the query text causes a re-extraction.
	 * 
	 * This will return null if no class alias can be found.
	 * 
	 * @return the class alias specified in the query text.
	 */
	public String getClassAlias()
	{
		extractClassDataFromQuery();
		return classAlias;
	}

	/**
	 * Returns true if the query text of the FROM clause contains a JOIN and
	 * false if not.
	 * 
	 * This will return false if no class name is present in the query.
	 * 
	 * @return true if a JOIN clause is present.
	 */
	public boolean hasJoinClause()
	{
		extractClassDataFromQuery();
		return joinClause;
	}

	/**
	 * Extracts the order by property from the ORDER BY clause of the query
	 * text. Results are cached and any change to the query text causes a
	 * re-extraction.
	 * 
	 * @return the order by property specified in the query text.
	 */
	public String getOrderByProperty()
	{
		// A sort property from the results display overrides the ORDER BY in the query text.
		if (resultsDisplay != null
				&& resultsDisplay.getSortByProperty() != null)
		{
			return resultsDisplay.getSortByProperty();
		}
		extractOrderByDataFromQuery();
		return orderByProperty;
	}

	/**
	 * Extracts the order by sort direction from the ORDER BY clause of the
	 * query text. Results are cached and any change to the query text causes a
	 * re-extraction.
	 * 
	 * @return true if the result set is to be sorted descending on the order by
	 *         property.
	 */
	public boolean getOrderDescending()
	{
		if (resultsDisplay != null
				&& resultsDisplay.getSortByProperty() != null)
		{
			return !resultsDisplay.getSortAscending();
		}
		extractOrderByDataFromQuery();
		return (orderDescending != null ? orderDescending : false);
	}

	/**
	 * Modifies the query text such that it is ordered by the specified
	 * property, in the specified sort direction. If the query is already
	 * ordered, the order by clause will be replaced with the one specified. If
	 * not, an order by clause will be added to the query.
	 * 
	 * @param newOrderByProperty
	 *            property to order the result set by.
	 * @param newOrderDescending
	 *            true if the result set should be sorted descending on the new
	 *            order by property.
	 */
	public void replaceOrderByClause(String newOrderByProperty, boolean newOrderDescending)
	{
		if (query == null)
		{
			return;
		}

		// lazily retrieve order by data stored in the query if not already
		// retrieved
		extractOrderByDataFromQuery();

		// use new property values instead of stored values
		this.orderByProperty = newOrderByProperty;
		// A non-null orderDescending marks the order data as extracted, so later getters keep
		// these new values.
		this.orderDescending = newOrderDescending;

		String orderByString = "ORDER BY ";
		if (getClassAlias() != null)
		{
			orderByString += classAlias + ".";
		}
		orderByString += "[" + newOrderByProperty + "] "
				+ (newOrderDescending ? "DESC" : "ASC");
		// Example: appending "ORDER BY d.[Name] ASC" (21 chars) to a 27-char query gives length 49
		// and orderByIndex 28.
		if (orderByIndex == -1 && optionsIndex == -1)
		{
			query += " " + orderByString;
			orderByIndex = query.length() - orderByString.length();
		}
		else if (optionsIndex == -1)
		{
			// Without OPTIONS, the ORDER BY clause runs to the end of the query and is replaced
			// entirely.
			query = query.substring(0, orderByIndex) + orderByString;
		}
		else if (orderByIndex == -1)
		{
			query = query.substring(0, optionsIndex) + " " + orderByString
					+ query.substring(optionsIndex);
			// The +1 skips the inserted space. optionsIndex then points at the original whitespace
			// before OPTIONS.
			orderByIndex = optionsIndex + 1;
			optionsIndex = orderByIndex + orderByString.length();
		}
		else
		{
			query = query.substring(0, orderByIndex) + orderByString
					+ query.substring(optionsIndex);
			optionsIndex = orderByIndex + orderByString.length();
		}
	}

	private void extractClassDataFromQuery()
	{
		// A non-null className marks the query as parsed. An empty string means no FROM class was
		// found.
		if (query == null || className != null)
		{
			return;
		}
		// The lazy prefix takes the first FROM, allowing an opening parenthesis or bracket before
		// the class name.
		Pattern pattern = Pattern.compile(".*?\\s+FROM\\s+\\(?\\[?(\\w+)",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(query);
		if (matcher.find())
		{
			className = matcher.group(1);
			// Applied to the text after the class name. Group 2 is set only for a join keyword.
			// With no match, the alias stays null and joinClause false.
			pattern = Pattern
					.compile(
							"^\\]?\\s+(?:AS\\s+)?(\\w+)\\)?(?:(?:\\s+(?:WITH|(INNER|LEFT|RIGHT|FULL)|WHERE|ORDER\\s+BY)\\s+)|$)",
							Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(query.substring(matcher.end(1)));
			if (matcher.find())
			{
				classAlias = matcher.group(1);
				joinClause = (matcher.group(2) != null);
			}
		}
		// note that an empty string will be stored if no class name was found
		else
		{
			className = "";
		}
	}

	private void extractOrderByDataFromQuery()
	{
		if (query == null || orderDescending != null)
		{
			return;
		}
		// The greedy prefix takes the last ORDER BY, skipping an alias prefix or a COALESCE( with
		// an optional alias.
		Pattern pattern = Pattern
				.compile(
						".*\\s+(ORDER\\s+BY)\\s+(?:(?:\\w+\\.)|(?:COALESCE\\s*\\(\\s*(?:\\w+\\.)?))?\\[?(\\w+)",
						Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(query);
		if (matcher.find())
		{
			orderByIndex = matcher.start(1);
			orderByProperty = matcher.group(2);
			// DESC must be followed by a non-word character or the end, so a word such as
			// DESCRIPTION is not taken as the direction.
			pattern = Pattern.compile(
					"^(?:\\]|.*?\\))?\\s+DESC(\\W|$)",
					Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(query.substring(matcher.end(2)));
			orderDescending = matcher.find();
		}
		// note that false will be stored if no order by property was found
		else
		{
			orderDescending = false;
		}
		// OPTIONS is only recognised at the very end of the query, and this pattern is
		// case-sensitive.
		pattern = Pattern.compile(".*(\\s+OPTIONS)\\s*\\([^)]+\\)\\s*$");
		matcher = pattern.matcher(query);
		if (matcher.find())
		{
			optionsIndex = matcher.start(1);
		}
	}

	private void reset()
	{
		className = null;
		classAlias = null;
		joinClause = false;
		orderByProperty = null;
		orderDescending = null;
		orderByIndex = -1;
		optionsIndex = -1;
	}
}
