/*
 * Wraps a Content Manager XQuery string and parses it on demand for the item type names it targets
 * and for its SORTBY property and direction. The results are cached until the query is replaced.
 * Each getter calls a private extract method that fills the cache fields only while they are
 * unset, and setQuery clears them through reset so the next getter parses again. Sort settings
 * held by the inherited resultsDisplay take precedence over the query text. replaceSortByClause
 * rewrites the end of the query and keeps the cached sort fields and clause offset in step with
 * the new text.
 */
package com.ibm.ecm.util.cm;

import com.ibm.ecm.util.SearchQuery;
import com.ibm.json.java.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Content Manager XQuery search query.
 */
public class CMSearchQuery extends SearchQuery {

	// cached values
	private List<String> itemTypeNames;	
	/**
	 * Holds the sort attribute after legacy system names are converted, or null when the query has
	 * no SORTBY clause.
	 */
	private String sortByProperty;
	/**
	 * Null means the query has not yet been parsed for sorting; after parsing it is always true or
	 * false, which stops extractSortByDataFromQuery from parsing again.
	 */
	private Boolean sortDescending;
	
	// location of sortBy clause
	private int sortByIndex = -1;
	
	// persistable values
	private boolean retrieveLatestVersion;

	public CMSearchQuery() {
	}
	
	/**
	 * Set the query string. Resets the cached values.
	 */
	public void setQuery(String query) {
		super.setQuery(query);
		// Clearing the caches after the new text is stored makes the next getter parse the new
		// query instead of returning values from the old one.
		reset();
	}
	
	public boolean getRetrieveLatestVersion() {
		return retrieveLatestVersion;
	}
	
	public void setRetrieveLatestVersion(boolean retrieveLatestVersion) {
		this.retrieveLatestVersion = retrieveLatestVersion;
	}
	
	public List<String> getItemTypeNames() {
		extractItemTypeNamesFromQuery();
		
		return itemTypeNames;
	}
	
	public String getSortByProperty() {
		// A sort property chosen in the results display overrides the SORTBY clause in the query
		// text.
		if (resultsDisplay != null && resultsDisplay.getSortByProperty() != null) {
			return resultsDisplay.getSortByProperty();
		}
		
		extractSortByDataFromQuery();
		
		return sortByProperty;
	}
	
	public boolean getSortDescending() {
		if (resultsDisplay != null && resultsDisplay.getSortByProperty() != null) {
			// The results display stores ascending, so the value is negated: sortAscending false
			// gives true here.
			return !resultsDisplay.getSortAscending();
		}
		
		extractSortByDataFromQuery();
		
		return sortDescending != null ? sortDescending.booleanValue() : false;
	}
	
	public void replaceSortByClause(String sortByProperty, boolean sortDescending) {
		if (query == null)
			return;
		
		// Parsing first sets sortByIndex, which the cut below depends on.
		extractSortByDataFromQuery();
		
		this.sortByProperty = sortByProperty != null ? convertSystemAttribute(sortByProperty) : null;
		this.sortDescending = sortDescending;
		
		// the sort direction is always written explicitly
		String sortByClause = sortByProperty != null ? 
				" SORTBY (@" + sortByProperty + (sortDescending ? " DESCENDING)" : " ASCENDING)" ) : "";
		// Everything from the character before SORTBY onward is dropped, so the clause is expected
		// to end the query. Example: in "/Doc SORTBY (@Title)" SORTBY starts at 5, substring(0, 4)
		// is "/Doc", and property X descending gives "/Doc SORTBY (@X DESCENDING)".
		query = (sortByIndex > 0 ? query.substring(0, sortByIndex - 1) : query) +
			sortByClause;
		
		// Points at the S of the new SORTBY, just past its leading space: in the example the
		// length is 4 + L, minus L, plus 1, which gives 5. With no property the clause is removed
		// and the index becomes -1.
		sortByIndex = sortByProperty != null ? query.length() - sortByClause.length() + 1 : -1;
	}
	
	public void fromJSON(JSONObject json) {
		super.fromJSON(json);
		
		setRetrieveLatestVersion(
			json.get("retrieveLatestVersion") != null ? ((Boolean)json.get("retrieveLatestVersion")).booleanValue() : false);		
	}
	
	private void extractItemTypeNamesFromQuery() {
		if (query != null && itemTypeNames == null) {
			// A query that starts with one slash and a name, such as "/Doc[@Title='x']", yields
			// just "Doc".
			Pattern pattern = Pattern.compile("^/([a-zA-Z_]+)");
			Matcher matcher = pattern.matcher(query);			
			itemTypeNames = new LinkedList<String>();
			
			if (matcher.find()) {
				itemTypeNames.add(matcher.group(1));
			} else {
				// check if there's a union expression
				pattern = Pattern.compile("^\\((/.*?)\\)");
				matcher = pattern.matcher(query);
				
				if (matcher.find()) {					
					pattern = Pattern.compile("/([a-zA-Z_]+)");
					matcher = pattern.matcher(matcher.group(1));
					
					while(matcher.find()) {
						itemTypeNames.add(matcher.group(1));
					}
				}
			}
			
			// get common properties if we couldn't get the type(s)
			if (itemTypeNames.isEmpty()) {
				itemTypeNames.add("$common");
			}
		}
	}
	
	/**
	 * Finds the SORTBY clause and extracts the sort property and direction.
	 */
	private void extractSortByDataFromQuery() {
		if (query != null && sortDescending == null) {
			// Group 1 marks where the SORTBY keyword starts and group 2 is the property name; an
			// optional score( or score-basic( wrapper may come before the @.
			Pattern pattern = Pattern.compile("\\s+(SORTBY)\\s*\\(\\s*(?:score\\(|score-basic\\()?\\s*@([a-zA-Z0-9_]+)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(query);
			
			if (matcher.find()) {
				sortByIndex = matcher.start(1);
				sortByProperty = convertSystemAttribute(matcher.group(2));
				
				pattern = Pattern.compile("^\\s+DESCENDING(\\W|$)", Pattern.CASE_INSENSITIVE);				
				// Only the text right after the property name is checked: "@Title DESCENDING)"
				// gives true, while "@Title)" gives false.
				matcher = pattern.matcher(query.substring(matcher.end(2)));
				
				sortDescending = matcher.find();
			} else {
				// Setting false here also marks the query as parsed.
				sortDescending = false;				
			}
		}
	}
	
	private final static String convertSystemAttribute(String attribute) {
		// Eight names are matched case-insensitively, so "createts" becomes the createdTimestamp
		// constant's string; any other name is returned as given.
		if (attribute.equalsIgnoreCase("LASTCHANGEDTS")) {
			attribute = CMSearchConstants.SystemAttribute.modifiedTimestamp.toString();
		} else if (attribute.equalsIgnoreCase("LASTCHANGEDUSERID")) {
			attribute = CMSearchConstants.SystemAttribute.modifiedBy.toString();
		} else if (attribute.equalsIgnoreCase("CREATETS")) {
			attribute = CMSearchConstants.SystemAttribute.createdTimestamp.toString();
		} else if (attribute.equalsIgnoreCase("CREATEUSERID")) {
			attribute = CMSearchConstants.SystemAttribute.createdBy.toString();
		} else if (attribute.equalsIgnoreCase("VERSIONID")) {
			attribute = CMSearchConstants.SystemAttribute.icn_sys_version.toString();
		} else if (attribute.equalsIgnoreCase("ITEMID")) {
			attribute = CMSearchConstants.SystemAttribute.itemID.toString();
		} else if (attribute.equalsIgnoreCase("ACLNAME")) {
			attribute = CMSearchConstants.SystemAttribute.aclName.toString();
		} else if (attribute.equalsIgnoreCase("SEMANTICTYPE")) {
			attribute = CMSearchConstants.SystemAttribute.semanticType.toString();
		} 
		
		return attribute;
	}

	private void reset() {
		itemTypeNames = null;
		sortByProperty = null;
		sortDescending = null;
		sortByIndex = -1;
	}		
}
