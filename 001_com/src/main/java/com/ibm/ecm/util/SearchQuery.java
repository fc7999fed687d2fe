package com.ibm.ecm.util;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/**
 * A search given as query text in the repository's own query language, with how its results are
 * displayed and the page size. The repository subclasses read the class, sort and other parts out
 * of the text.
 * <p>
 * JSON keys: query, resultsDisplay, pageSize.
 */
public class SearchQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String query;

	protected SearchTemplateBase.ResultsDisplay resultsDisplay;

	private int pageSize = -1;

	public String getQuery() {
		return query;
	}

	/**
	 * Sets the query text. Subclasses reset what they parsed from the old text.
	 */
	public void setQuery(String query) {
		this.query = query;
	}

	public SearchTemplateBase.ResultsDisplay getResultsDisplay() {
		return resultsDisplay;
	}

	/**
	 * The number of results per page asked for, or -1 when the search leaves it to the server.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Reads the query from its JSON form; keys that are missing leave the current values.
	 */
	public void fromJSON(JSONObject json) {
		if (json.containsKey("query"))
			setQuery((String) json.get("query"));

		JSONObject displayJson = (JSONObject) json.get("resultsDisplay");
		if (displayJson != null) {
			SearchTemplateBase.ResultsDisplay display = new SearchTemplateBase.ResultsDisplay();
			display.fromJSON(displayJson);
			resultsDisplay = display;
		}

		Object pageSizeJson = json.get("pageSize");
		if (pageSizeJson instanceof Number)
			pageSize = ((Number) pageSizeJson).intValue();
		else if (pageSizeJson instanceof String && ((String) pageSizeJson).length() > 0)
			pageSize = Integer.parseInt((String) pageSizeJson);
	}
}
